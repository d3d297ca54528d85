package com.seldevan.common.util;

import java.util.List;

/**
 * 按 id() 排序的列表工具。
 */
public final class RsOrderLong {

	/** Key a list is ordered by. */
	public interface IdRs {
		long id();
	}

	/**
	 * Inserts item before the first element with a smaller id(), so a list kept this way stays in
	 * descending id() order; equal ids keep their arrival order.
	 */
	public static <T extends IdRs> void addByDesc(List<T> list, T item) {
		long id = item.id();
		int i = 0;
		int size = list.size();
		while (i < size && list.get(i).id() >= id)
			i++;
		list.add(i, item);
	}
}
