/*
 * Integer codes 0 to 7, one per courier job role, with JOB_OWNER first and JOB_WORKER_LAST last.
 */
package com.vellerix.courier.constants;

public interface CourJob {
	public final int JOB_OWNER = 0;
	public final int JOB_CAP = 1;
	public final int JOB_WORKER = 2;
	public final int JOB_WORKER_FIRST = 3;
	public final int JOB_STATION_GOODS = 4;
	public final int JOB_WORKER_MID = 5;
	public final int JOB_STATION_BUYER = 6;
	public final int JOB_WORKER_LAST = 7;
}
