/*
 * Lists per-goods totals, and each row can expand into a nested list of the orders behind it and
 * let the courier take all of them in one batch. On first expansion the orders are loaded from the
 * bean's cache or from DBOrderGoods, and the nested ListView is sized from its rows. The batch
 * button first changes the status locally, then notifies the screen through the handler, then
 * posts to the server. If the server's reply code is not 71, setOrderStatus puts the orders back
 * and reloads the whole list from the database.
 */
package com.vellerix.courier.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.courier.order.DBOrder;
import com.seldevan.courier.order.DBOrderGoods;
import com.seldevan.courier.order.OrderStatus;
import com.vellerix.courier.R;
import com.vellerix.courier.activity.ActStat;
import com.vellerix.courier.app.MainDO;
import com.vellerix.courier.app.MyUtils;
import com.vellerix.courier.utils.MyProperUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

/**
 * 骑手端-统计信息
 * 
 */
public final class AdapterStat extends BaseAdapter {

	private List<DBOrderGoods.BeanStatGoodsItem> listStat;
	private Context mContext;
	private Handler mHandler;
	private Resources mResources;
	private DBOrderGoods dbOrderGoods;

	public AdapterStat(Context context, List<DBOrderGoods.BeanStatGoodsItem> list,
			Handler handler) {
		listStat = list;
		mContext = context;
		mHandler = handler;
		mResources = mContext.getResources();
		dbOrderGoods = DBOrderGoods.getIns(context);
	}

	@Override
	public int getCount() {
		return listStat.size();
	}

	@Override
	public Object getItem(int position) {
		return listStat.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call; the holder is copied into a final local so the
		// click listeners below can reach this row's views.
		ViewHolder holder = new ViewHolder();
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View contentView = inflater.inflate(R.layout.item_stat, null);
		holder.v = contentView.findViewById(R.id.is_v);
		holder.tvSname = (TextView) contentView.findViewById(R.id.is_tv_sname);
		holder.tvName = (TextView) contentView.findViewById(R.id.is_tv_name);
		holder.tvAmount = (TextView) contentView.findViewById(R.id.is_tv_amount);
		holder.lvOrder = (ListView) contentView.findViewById(R.id.is_lv);
		holder.iv = (ImageView) contentView.findViewById(R.id.is_iv_arrow);
		holder.bt = (Button) contentView.findViewById(R.id.is_bt);

		final ViewHolder viewHolder = holder;
		final DBOrderGoods.BeanStatGoodsItem goods = listStat.get(position);
		
		holder.tvSname.setText(goods.getsName());
		holder.tvName.setText(goods.getName());
		holder.tvAmount.setText(MyUtils.parse(goods.getAmount()));

		holder.v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The bean's show flag records whether the orders are expanded, and each tap on
				// the row flips it along with the arrow icon.
				if (goods.isShow()) {// 已显示，隐藏订单
					viewHolder.lvOrder.setVisibility(View.GONE);
					viewHolder.bt.setVisibility(View.GONE);
					viewHolder.iv.setImageDrawable(mResources
							.getDrawable(R.drawable.ic_go));
					goods.setShow(false);
				} else {// 显示订单
					// 设置订单信息
					if (viewHolder.lvOrder.getAdapter() == null) {
						// The nested adapter is built only on first expansion. The order list is
						// cached on the bean, so a later row for the same goods reuses it rather
						// than querying DBOrderGoods again.
						List<DBOrderGoods.BeanStatGoodsOrderItem> listOrder = goods.getOrderList() != null
								? goods.getOrderList() : dbOrderGoods.statGoodsOrderList(goods.getGid());
						goods.setOrderList(listOrder);
						AdaperStatGoodsOrder adapterStatuGoodsOrder = 
								new AdaperStatGoodsOrder(mContext, listOrder);
						viewHolder.lvOrder.setAdapter(adapterStatuGoodsOrder);

						// 动态设置高度
						int totalH = 0;
						// The nested ListView gets a fixed height covering every row: each row is
						// measured unconstrained and the heights are summed with the dividers
						// between them. For example, three 60px rows and a 1px divider give 180 +
						// 2 = 182.
						for (int i = 0; i < listOrder.size(); i++) {
							View item = adapterStatuGoodsOrder.getView(i, null,
									viewHolder.lvOrder);
							item.measure(0, 0);
							totalH += item.getMeasuredHeight();
						}
						ViewGroup.LayoutParams layoutParams = viewHolder.lvOrder
								.getLayoutParams();
						layoutParams.height = totalH
								+ viewHolder.lvOrder.getDividerHeight()
								* ((listOrder.size() - 1));
						viewHolder.lvOrder.setLayoutParams(layoutParams);
					}

					viewHolder.lvOrder.setVisibility(View.VISIBLE);
					viewHolder.bt.setVisibility(View.VISIBLE);
					viewHolder.iv.setImageDrawable(mResources
							.getDrawable(R.drawable.ic_arrow_down));
					goods.setShow(true);
				}
			}
		});

		// updateGoodsStatus moves this goods' orders from ORDER_STATUS_COUR_ORDER to
		// ORDER_STATUS_COUR_GOODS in the local database and returns the affected order ids. The
		// handler message and the server request both use those ids.
		holder.bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 商品状态从19改为21; the server's answer shows success or undoes it
				List<Long> idList = dbOrderGoods.updateGoodsStatus(
						goods.getGid(), OrderStatus.ORDER_STATUS_COUR_ORDER,
						OrderStatus.ORDER_STATUS_COUR_GOODS);
				Message msg = Message.obtain();
				msg.what = ActStat.HANDLER_WHAT_ACCEPT;
				msg.obj = idList;
				mHandler.sendMessage(msg);// 更新个单状态
				setOrderStatus(idList, OrderStatus.ORDER_STATUS_COUR_GOODS);
				
				// 可见性更改
				viewHolder.lvOrder.setVisibility(View.GONE);
				// The row is collapsed, its amount is zeroed both on screen and in the bean, and
				// it is made unclickable so it cannot expand again until the list is rebuilt.
				viewHolder.bt.setVisibility(View.GONE);
				viewHolder.tvAmount.setText("0");
				viewHolder.v.setClickable(false);
				goods.setAmount(0);
			}
		});

		return contentView;
	}

	/**
	 * 设置订单状态
	 * 
	 * @param idList
	 *            订单ID列表
	 * @param statusEnd
	 *            修改的状态
	 */
	private void setOrderStatus(final List<Long> idList, int statusEnd) {
		// Posts one status for every id in a single request packed by MyUtils.packPostData. A
		// reply code of 71 counts as success; on any other reply each id is reset to
		// ORDER_STATUS_COUR_ORDER in DBOrder.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("ids", idList);
		map.put("status", statusEnd);
		map.put("editor", MainDO.getIns().getUid());

		String url = MyProperUtil.getUrl(mContext,
				"batch_set_status");

		DhNet dhNet = new DhNet(url, MyUtils.packPostData(map));
		dhNet.doPost(new NetTask(mContext) {
			@Override
			public void transfer(Response response, Integer what) {
				super.transfer(response, what);
				// Passes the response on to the base class and adds nothing for code 71.
				switch (what) {
				case 71:// 不进行处理
					break;
				}
			}

			@Override
			public void doInUI(Response response, Integer transfer) {
				if (71 == JSONUtil.getInt(
						response.jSON(), "code")) {
					Toast.makeText(mContext, R.string.stat_t_batch_goods_suc,
							Toast.LENGTH_SHORT).show();
				} else {
					// Refused or no network: the orders go back to 19 and the list is read again.
					for (Long id : idList)
						DBOrder.getIns(mContext).update(id, OrderStatus.ORDER_STATUS_COUR_ORDER);
					// Refilling the same list object keeps the reference held by the caller valid
					// before notifyDataSetChanged redraws the rows.
					listStat.clear();
					listStat.addAll(dbOrderGoods.statGoodsList(OrderStatus.ORDER_STATUS_COUR_ORDER));
					notifyDataSetChanged();
					Toast.makeText(
							mContext,
							JSONUtil.getString(response.jSON(),
									"message"),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private class ViewHolder {
		private View v;
		private TextView tvSname;
		private TextView tvName;
		private TextView tvAmount;
		private ImageView iv;
		private Button bt;
		private ListView lvOrder;// 订单列表
	}

}
