/*
 * Binds water delivery orders to list rows for one status tab, and turns taps on each row's
 * buttons into status-change or message-removal requests. The constructor uses the tab status to
 * choose the action label, the status to send and whether the finish button is shown. getView
 * fills a recycled row from the order and attaches its listeners. The finish step goes through
 * showDialogBucket, which may chain into showDialogBucketUnequal, and then rqSetStatus. The list
 * is held by reference, so rqDelMsg's removals also change the caller's list.
 */
package com.seldevan.water;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.base.OrderStatusNew;
import com.seldevan.common.util.NetBbg;
import com.vellerix.courier.widget.DialogProgressBbg;
import com.vellerix.courier.R;
import com.vellerix.courier.app.MainDO;
import com.vellerix.courier.app.MyUtils;
import com.vellerix.courier.app.NetUrlBbg;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class AdapterOrder extends BaseAdapter implements OrderStatusNew
{
	/**
	 * Rows are read from this list by position, and rqDelMsg removes from it directly.
	 */
	private List<WaterOrderDO> mData;
	private Context _context;
	private String _unitBucket;
	/**
	 * A View visibility constant for the finish button, the same for every row of this adapter.
	 */
	private final int _visibleFinish;
	/**
	 * Status sent by the main action button; 0 for a tab the switch does not map.
	 */
	private final byte _statusEnd;
	/**
	 * The tab's own status, passed along with every status request.
	 */
	private final byte _tabStatus;
	private final int _residOpt;
	private LayoutInflater _inflater;

	AdapterOrder(Context context, List<WaterOrderDO> data, byte tabStatus)
	{
		mData = data;
		_context = context;
		_unitBucket = context.getString(R.string.unit_bucket);
		_inflater = LayoutInflater.from(context);

		int residOpt;
		byte statusEnd;
		int visibleFinish;
		// Each tab moves an order one step: a tab for one status sends the next. The
		// ORDER_STATUS_COUR_ORDER tab, for example, labels its button order_opt_get_goods and
		// sends ORDER_STATUS_COUR_GOODS. Only the two middle tabs show the finish button, which
		// jumps straight to the bucket dialog.
		switch (tabStatus)
		{
		case ORDER_STATUS_SAW:
			residOpt = R.string.order_opt_cour_order;
			statusEnd = ORDER_STATUS_COUR_ORDER;
			visibleFinish = View.GONE;
			break;
		case ORDER_STATUS_COUR_ORDER:
			residOpt = R.string.order_opt_get_goods;
			statusEnd = ORDER_STATUS_COUR_GOODS;
			visibleFinish = View.VISIBLE;
			break;
		case ORDER_STATUS_COUR_GOODS:
			residOpt = R.string.order_opt_arrive;
			statusEnd = ORDER_STATUS_COUR_ARRIVE;
			visibleFinish = View.VISIBLE;
			break;
		case ORDER_STATUS_COUR_ARRIVE:
			residOpt = R.string.order_opt_cour_finish;
			statusEnd = ORDER_STATUS_COUR_FINISH;
			visibleFinish = View.GONE;
			break;

		default:
			residOpt = 0;
			statusEnd = 0;
			visibleFinish = View.GONE;
			break;
		}
		_statusEnd = statusEnd;
		_visibleFinish = visibleFinish;
		_residOpt = residOpt;
		_tabStatus = tabStatus;
		// Created once and reused by every status request from this adapter.
		_dialogSetStatus = new DialogProgressBbg(context, R.string.requesting, false);
	}

	@Override
	public int getCount()
	{
		return mData.size();
	}

	@Override
	public Object getItem(int position)
	{
		// Returns the position itself rather than the order; code that needs the order reads
		// mData.
		return position;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View v, ViewGroup parent)
	{
		final WaterOrderDO bean = mData.get(position);
		ViewHolder holder;
		if (v == null)
		{
			holder = new ViewHolder();
			// The row is inflated without a parent, so the item layout's root layout params are
			// not applied; the InflateParams suppression covers this.
			v = _inflater.inflate(R.layout.water_item_order, null);
			holder.tvSnBig = (TextView) v.findViewById(R.id.wio_tv_sn_big);
			holder.tvSnSmall = (TextView) v.findViewById(R.id.wio_tv_sn_small);
			holder.tvName = (TextView) v.findViewById(R.id.wio_tv_name);
			holder.tvTel7 = (TextView) v.findViewById(R.id.wio__tv_tel7);
			holder.tvTel4 = (TextView) v.findViewById(R.id.wio_tv_tel4);
			holder.tvAddr = (TextView) v.findViewById(R.id.wio_tv_addr);
			holder.tvTime = (TextView) v.findViewById(R.id.wio_tv_date);

			holder.lvGoods = (ListView) v.findViewById(R.id.wio_lv_goods);
			holder.tvRemark = (TextView) v.findViewById(R.id.wio_tv_remark);
			holder.tvOpt = (TextView) v.findViewById(R.id.wio_tv_opt);
			holder.tvOptFinish = (TextView) v.findViewById(R.id.wio_tv_finish);
			// Setting this only when the row is created is enough, because the value never differs
			// between rows.
			holder.tvOptFinish.setVisibility(_visibleFinish);
			v.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) v.getTag();
		}
		// Orders at or past ORDER_STATUS_CANCEL_SECCESS show the known label in place of the tab's
		// action.
		holder.tvOpt.setText(bean.getStatus() < ORDER_STATUS_CANCEL_SECCESS ? _residOpt : R.string.known);

		// Serial numbers above 999 are split: the last three digits go large and the rest small,
		// so 12345 shows 345 large and 12 small.
		if (bean.getSn() > 999)
		{
			String sn = Integer.toString(bean.getSn());
			holder.tvSnBig.setText(sn.substring(sn.length() - 3));
			holder.tvSnSmall.setText(sn.substring(0, sn.length() - 3));
		}
		else
		{
			holder.tvSnBig.setText(Integer.toString(bean.getSn()));
			holder.tvSnSmall.setText("");
		}

		if (bean.getName() != null)
		{
			holder.tvName.setText(bean.getName());
			holder.tvName.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.tvName.setVisibility(View.GONE);
		}

		String phoneNum = bean.getTel();
		// Both fields are cleared first, so a recycled row keeps none of the previous order's digits.
		holder.tvTel7.setText("");
		holder.tvTel4.setText("");
		if (phoneNum != null)
		{
			// A number longer than four digits is split the same way, so 0123456789 shows 012345
			// and 6789; four digits or fewer go only into the last field.
			if (phoneNum.length() > 4)
			{
				holder.tvTel7.setText(phoneNum.substring(0, phoneNum.length() - 4));
				holder.tvTel4.setText(phoneNum.substring(phoneNum.length() - 4));
			}
			else
			{
				holder.tvTel4.setText(phoneNum);
			}
		}

		StringBuilder sbAddr = new StringBuilder();

		// Without a goods array the order shows one product and its count as the remark, and the
		// group is put before the address, so group A and address 3-201 give A-3-201. Clearing the
		// goods adapter stops a recycled row from showing old goods.
		if (bean.getOgs() == null)
		{
			holder.tvRemark.setText(new StringBuilder(bean.getGname()).append(" ")
					.append(bean.getNum()).append(_unitBucket));
			holder.tvRemark.setVisibility(View.VISIBLE);
			holder.lvGoods.setAdapter(null);

			sbAddr.append(bean.getGroup()).append("-");
		}
		else
		{
			holder.tvRemark.setVisibility(View.GONE);
			// A new nested adapter is built on each bind for orders that carry a goods array.
			holder.lvGoods.setAdapter(new AdapterOrderGoods(bean.getOgs()));
		}
		holder.tvAddr.setText(sbAddr.append(bean.getAddr()));

		v.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			}
		});
		// A long press passes the order's phone number to MyUtils.call. These listeners are
		// replaced on every bind, so the captured bean and position always match the row's current
		// order.
		v.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				call(position);
				return true;
			}
		});
		holder.tvOpt.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The last step (to 65) first asks for the actual bucket count instead of sending
				// the change directly; a "known" row removes its message on every tab.
				if (_statusEnd != ORDER_STATUS_COUR_FINISH || bean.getStatus() >= ORDER_STATUS_CANCEL_SECCESS)
				{
					if (bean.getStatus() < ORDER_STATUS_CANCEL_SECCESS)
						rqSetStatus(bean, position, _statusEnd, 0);
					else
						rqDelMsg(bean, position);
				}
				else
				{
					showDialogBucket(bean, position);
				}
			}
		});
		// Bypasses the tab's action and opens the bucket count dialog, which ends at
		// ORDER_STATUS_COUR_FINISH.
		holder.tvOptFinish.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showDialogBucket(bean, position);
			}
		});
		return v;
	}

	/**
	 * An inner class so it can use the outer inflater; it lists the count, unit and name of each
	 * goods line and needs a non-null array.
	 */
	final class AdapterOrderGoods extends BaseAdapter
	{
		private WaterOrderDO.Og[] _listGoods;

		AdapterOrderGoods(WaterOrderDO.Og[] listGoods)
		{
			_listGoods = listGoods;
		}

		@Override
		public int getCount()
		{
			return _listGoods.length;
		}

		@Override
		public Object getItem(int position)
		{
			return _listGoods[position];
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolderGoods holder;
			if (convertView == null)
			{
				holder = new ViewHolderGoods();
				convertView = _inflater.inflate(R.layout.order_item_goods, null);
				holder.tvNum = (TextView) convertView.findViewById(R.id.oig_tv_amount);
				holder.tvUnit = (TextView) convertView.findViewById(R.id.oig_tv_unit);
				holder.tvName = (TextView) convertView.findViewById(R.id.oig_tv_name);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolderGoods) convertView.getTag();
			}
			WaterOrderDO.Og goods = _listGoods[position];
			holder.tvName.setText(goods.getName());
			holder.tvNum.setText(Integer.toString(goods.getNum()));
			holder.tvUnit.setText(goods.getUnit());
			return convertView;
		}
	}

	private void call(int position)
	{
		MyUtils.call(_context, mData.get(position).getTel());
	}

	/**
	 * 弹出确认实际桶数的对话框
	 * 
	 * @param orderBean
	 *            服务器数据对象
	 * @param posi
	 *            当前item的序号
	 */
	private void showDialogBucket(final WaterOrderDO orderBean, final int posi)
	{
		View v = _inflater.inflate(R.layout.water_d_bucket, null);
		String num = Integer.toString(orderBean.getNum());

		TextView tvShould = (TextView) v.findViewById(R.id.wdb_tv_should);
		tvShould.setText(num);
		WdAddSub was = (WdAddSub) v.findViewById(R.id.wdb_was_real);

		// The counter starts at the ordered number, and the WdAddSub widget changes it through add
		// and subtract.
		final WasBucket wasBucket = new WasBucket(orderBean.getNum());
		was.bindData(wasBucket);

		// The positive button gets a null listener here and its real one after show(). A button
		// set through the builder closes the dialog on click, and getButton returns the button
		// only once the dialog is shown, so this order keeps the dialog open when the counts
		// differ.
		final AlertDialog dg = new AlertDialog.Builder(_context).setTitle(R.string.order_dt_bucket).setView(v)
				.setPositiveButton(R.string.confirm, null)
				.setNegativeButton(R.string.cancel, null).create();
		dg.show();
		dg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						int real = wasBucket.getAmount();
						// Equal counts finish at once. A different count, such as 5 ordered and 4
						// counted, first asks for confirmation and then sends 4.
						if (real == orderBean.getNum())
						{
							rqSetStatus(orderBean, posi, ORDER_STATUS_COUR_FINISH, real);
							dg.dismiss();
						}
						else
						{
							showDialogBucketUnequal(orderBean, posi, dg, real);
						}
					}
				});
	}

	/**
	 * The outer dialog dg closes only on confirmation; cancelling here leaves it open for a
	 * recount.
	 */
	private void showDialogBucketUnequal(final WaterOrderDO orderBean, final int posi,
			final AlertDialog dg, final int bucketReal)
	{
		new AlertDialog.Builder(_context).setTitle(R.string.dialog_alert)
				.setMessage(R.string.order_bucket_dm_unequal)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.known, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						rqSetStatus(orderBean, posi, ORDER_STATUS_COUR_FINISH, bucketReal);
						dg.dismiss();
					}
				}).create().show();
	}

	private DialogProgressBbg _dialogSetStatus;

	/**
	 * 向服务器发送修改订单状态请求
	 * 
	 * @param orderBean
	 *            服务器数据对象
	 * @param posi
	 *            当前item的序号
	 * @param statusEnd
	 *            修改到的状态
	 * @param bucketReal
	 *            实际装桶数
	 */
	private void rqSetStatus(final WaterOrderDO orderBean, final int posi, final byte statusEnd, int bucketReal)
	{
		// Shown before the request; each of the three callbacks closes it, and the list itself is
		// not changed here.
		_dialogSetStatus.show();
		NetUtil.getIns().rqSetStatus(orderBean, statusEnd, _tabStatus, bucketReal,
				new NetUtil.OnSetStatusCallback()
				{
					@Override
					public void onSuc()
					{
						_dialogSetStatus.dismiss();
						// Moving to ORDER_STATUS_COUR_ARRIVE also opens MyUtils' arrival message
						// dialog for this order.
						if (statusEnd == ORDER_STATUS_COUR_ARRIVE)
							MyUtils.showDialogSendMsgWaterArrive(_context, orderBean, null);
					}

					@Override
					public void onNoNet(String url, Map<String, Object> rqMap)
					{
						_dialogSetStatus.dismiss();
					}

					@Override
					public void onFail(WaterOrderDO orderBean, int code, CharSequence rsMsg)
					{
						_dialogSetStatus.dismiss();
					}
				});
	}

	/**
	 * 向服务器发送消息失效请求
	 * 
	 * @param orderBean
	 *            服务器数据对象
	 * @param position
	 *            当前item的序号
	 */
	private void rqDelMsg(final WaterOrderDO orderBean, final int position)
	{
		// On success, removes this order's row wherever it now is, and asks the new-order logic
		// to drop the same id.
		NetBbg.getBbgUi(new NetBbg.GetBbg()
		{
			@Override
			public void response(JSONObject jo)
			{
				if (NetBbg.isSuc(jo))
				{
					mData.remove(orderBean);
					LogicWaterOrderNew.getIns().delOrder(orderBean.getId());
					notifyDataSetChanged();
				}
			}

			@Override
			public StringBuilder urlPathAndData()
			{
				// The query carries the order's message id and the current user's id as editor.
				return new StringBuilder(NetUrlBbg.MSG_DEL).append("?id=").append(orderBean.getMsgId())
						.append("&editor=").append(MainDO.getIns().getUid());
			}
		});
	}

	private class ViewHolder
	{
		TextView tvSnBig, tvSnSmall, tvName;
		TextView tvTel7, tvTel4, tvAddr;
		TextView tvTime;
		ListView lvGoods;
		TextView tvRemark;
		TextView tvOpt;
		TextView tvOptFinish;
	}

	private class ViewHolderGoods
	{
		TextView tvName, tvNum, tvUnit;
	}

	/**
	 * The counter behind the bucket widget; it sets no bounds of its own.
	 */
	private class WasBucket implements WdAddSub.WidgetAmountBinder
	{
		int num;

		WasBucket(int num)
		{
			this.num = num;
		}

		@Override
		public void add()
		{
			++num;
		}

		@Override
		public void subtract()
		{
			--num;
		}

		@Override
		public int getAmount()
		{
			return num;
		}
	}
}
