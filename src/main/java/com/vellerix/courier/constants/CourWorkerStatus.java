/*
 * Worker status codes are 0, 1, 2 and 4; no constant here takes the value 3.
 */
package com.vellerix.courier.constants;

public interface CourWorkerStatus {
	/** 正常状态 **/
	public final int WORKER_STATUS_NORMAL = 0;
	/** 休息状态 **/
	public final int WORKER_STATUS_REST = 1;
	/** 休职状态 **/
	public final int WORKER_STATUS_DIMISSION = 2;
	/** 黑名单状态 **/
	public final int WORKER_STATUS_BLACKlIST = 4;
}
