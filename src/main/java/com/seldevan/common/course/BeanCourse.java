package com.seldevan.common.course;

/**
 * One course of the app's help; the courier app has none (BbgConfig.getCourse gives an empty
 * array), so nothing is read from it.
 */
public final class BeanCourse {
}
