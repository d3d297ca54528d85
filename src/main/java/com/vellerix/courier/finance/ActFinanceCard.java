/*
 * Shows an account's payout cards in two lists, and lets the user pick the default card or open
 * the card editor. On start, getCardList fetches every card for parseId and sorts them by status.
 * Normal and default cards fill the single-choice list, and cards under review fill the applied
 * list. Each list pairs a list of display strings, wrapped by its adapter, with a BeanCard list at
 * the same indexes, and every change updates both. Tapping an applied card or the add button
 * starts ActFinanceCardAdd for a result, which onActivityResult writes back into the applied list.
 */
package com.vellerix.courier.finance;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.widget.WdTopBar;
import com.vellerix.courier.R;
import com.vellerix.courier.utils.MyProperUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ActFinanceCard extends BaseAct implements CardType {
	
	/**
	 * Account id read from the "parseId" extra; it is -1 when the extra is missing, and then no
	 * list is fetched and a toast is shown instead.
	 */
	private long parseId;
	private Resources mResources;
	
	/**
	 * The default card's id once the list is loaded, then the id of the row the user taps; -1 while
	 * there is neither.
	 */
	private long cardId = -1;
	/**
	 * Display string of the card in cardId, returned to the caller as the "card" extra on confirm.
	 */
	private String cardDef;

	/**
	 * Display strings for normal and default cards; row i matches listNormal at index i, so the
	 * two must always be changed together.
	 */
	private List<String> cardList = new ArrayList<String>();
	private ArrayAdapter<String> adapterCardList;
	private List<BeanCard> listNormal = new ArrayList<BeanCard>();
	
	/**
	 * Display strings for cards under review, kept index-aligned with listApplied.
	 */
	private List<String> appliedList =new ArrayList<String>();
	private ArrayAdapter<String> adapterAppliedList;
	private List<BeanCard> listApplied = new ArrayList<BeanCard>();

	/**
	 * Row of the default card in cardList, checked once loading ends; it keeps its initial 0 if no
	 * card has the default status.
	 */
	private int selectPosition;
	/**
	 * Applied-list row handed to the editor, so the card it returns replaces that same row.
	 */
	private int modifyItemIndex;
	
	@InjectView(id=R.id.apc_wtb)
	private WdTopBar wtb;
	@InjectView(id=R.id.finance_card_list)
	private ListView lvCard;
	@InjectView(id=R.id.finance_card_applied_list)
	private ListView lvAplied;
	@InjectView(click="onClickCallBack",id=R.id.finance_card_add)
	private Button btConfirm;
	@InjectView(id=R.id.finance_card_v1)
	private View v1;
	@InjectView(id=R.id.finance_card_v2)
	private View v2;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_parse_card);
        
        parseId = getIntent().getLongExtra("parseId", -1); 
        mResources = getResources();

        initView();
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only CODE_RESULT_SUC is handled, so an editor closed without a saved card leaves both
		// lists unchanged. Any missing extra falls back to -1 or null.
		if (resultCode == ActFinanceCardAdd.CODE_RESULT_SUC) {
			BeanCard beanCard = new BeanCard(data.getLongExtra(ActFinanceCardAdd.INTENT_NAME_CARD_ID, -1), 
					data.getStringExtra(ActFinanceCardAdd.INTENT_NAME_NO), 
					data.getIntExtra(ActFinanceCardAdd.INTENT_NAME_TYPE, -1), 
					data.getStringExtra(ActFinanceCardAdd.INTENT_NAME_COMPANY));
			switch (requestCode) {
			// A newly added card is appended to both applied lists, not the selectable list, so it
			// cannot be chosen as default from here.
			case ActFinanceCardAdd.CODE_REQUEST_FOR_ADD_CARD:
				listApplied.add(beanCard);
				appliedList.add(beanCard.getCardItem(mResources));
				adapterAppliedList.notifyDataSetChanged();
				
				v1.setVisibility(View.VISIBLE);
				v2.setVisibility(View.VISIBLE);
				
				break;
			case ActFinanceCardAdd.CODE_REQUEST_FOR_MODIFY_CARD:
				// Replaces in place at the row recorded by the click listener; v1 and v2 are left
				// alone because that row already existed.
				listApplied.set(modifyItemIndex, beanCard);
				appliedList.set(modifyItemIndex, beanCard.getCardItem(mResources));
				adapterAppliedList.notifyDataSetChanged();
				
				break;
			}
		}
	}

	private void initView() {
        // The result is set before setCardDef runs, and setCardDef ignores its response, so the
        // caller gets cardId and cardDef whatever the server replies; cardId is -1 if no card was
        // loaded or picked.
        wtb.setTextRight(R.string.confirm, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("cardId", cardId);
				data.putExtra("card", cardDef);
				setResult(RESULT_OK, data);
				
				setCardDef();
				finish();
			}
		});
        
		// Each adapter wraps its string list directly, so add and set calls on the list appear
		// after notifyDataSetChanged.
		adapterCardList = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, cardList);
		lvCard.setAdapter(adapterCardList);
		adapterAppliedList = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, appliedList);
		lvAplied.setAdapter(adapterAppliedList);
		
	    // One listener class serves both lists and tells them apart by the parent's view id.
	    lvCard.setOnItemClickListener(new MyOnItemClickListener());
	    lvAplied.setOnItemClickListener(new MyOnItemClickListener());

		getCardList();
	}

	private void getCardList() {
		if (parseId != -1) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("account", parseId);
	
			String url = MyProperUtil.getUrl(this, "get_card_list");
			DhNet dhNet = new DhNet(url, map);
			dhNet.doGet(new NetTask(this) {
	
				@Override
				public void doInUI(Response response, Integer transfer) {
					// 788 is the success code here; with any other code both lists stay empty and
					// nothing is shown.
					if (788 == JSONUtil.getInt(response.jSON(), "code")) {
						JSONArray ja = JSONUtil.getJSONArray(response.jSON(), "data");
						for (int i = 0; i < ja.length(); i++) {
							JSONObject jo = JSONUtil.getJSONObjectAt(ja, i);
							BeanCard beanCard = new BeanCard(
									JSONUtil.getLong(jo, "id"), 
									JSONUtil.getString(jo, "no"), 
									JSONUtil.getInt(jo, "type"), 
									JSONUtil.getString(jo, "company"), 
									JSONUtil.getInt(jo, "status"));
							
							// status: 2 default card, 1 normal card, 0 card under review
							switch(beanCard.getStatus()) {
							// No break: the default card falls through so it is also added to the
							// selectable list. selectPosition takes the size before that add,
							// which is the row it is about to fill. Example: statuses 1, 2, 0 give
							// cardList rows 0 and 1, selectPosition 1 and one applied row.
							case CardStatus.CARD_STATUS_DEF:
								selectPosition = cardList.size();
								cardDef = beanCard.getCardItem(mResources);
								cardId = beanCard.getId();
							case CardStatus.CARD_STATUS_NORMAL:
								cardList.add(beanCard.getCardItem(mResources));
								listNormal.add(beanCard);
								break;
							// Cards under review can only be edited, not chosen, and any such card
							// makes v1 and v2 visible.
							case CardStatus.CARD_STATUS_NEW:
								appliedList.add(beanCard.getCardItem(mResources));
								listApplied.add(beanCard);

								v1.setVisibility(View.VISIBLE);
								v2.setVisibility(View.VISIBLE);
								break;
							}
						}
						
						// Adapters are refreshed once after the loop rather than once per card.
						adapterCardList.notifyDataSetChanged();
						adapterAppliedList.notifyDataSetChanged();
						lvCard.setItemChecked(selectPosition, true);
					}
				}
	
			});
		} else {
			Toast.makeText(this, R.string.afc_t_get_card_error, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Starts the editor without a card id extra, so it opens in add mode and its result comes back
	 * under CODE_REQUEST_FOR_ADD_CARD.
	 */
	public void onClickCallBack(View view) {
        switch (view.getId()) {
        case R.id.finance_card_add:
        	Intent intent = new Intent(this, ActFinanceCardAdd.class);
            intent.putExtra(ActFinanceCardAdd.INTENT_NAME_PARSE_ID, parseId);
        	startActivityForResult(intent, ActFinanceCardAdd.CODE_REQUEST_FOR_ADD_CARD);
            break;
        }
    }
	
	/**
	 * Sends cardId under the "account" parameter to set_card_def; the empty callback means no
	 * outcome is shown to the user.
	 */
	private void setCardDef() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("account", cardId);
		
		String url = MyProperUtil.getUrl(this, "set_card_def");
		DhNet dhNet = new DhNet(url, params);
		dhNet.doGet(new NetTask(this) {

			@Override
			public void doInUI(Response response, Integer transfer) {
			}
			
		});	
	}
	
	private class MyOnItemClickListener implements AdapterView.OnItemClickListener {
        @Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (parent.getId()) {
            // A tap only updates the fields, and nothing is sent until confirm; position indexes
            // cardList and listNormal alike.
            case R.id.finance_card_list:
            	Log.i("ActFinanceCard", "parent.getId()" + parent.getId() + "--parent.getTag()" + parent.getTag());
            	cardDef = cardList.get(position).toString();
            	cardId = listNormal.get(position).getId();
            	break;
            case R.id.finance_card_applied_list:
            	// Passing the card id makes the editor open in modify mode, prefilled with the
            	// number, type and company.
            	modifyItemIndex = position;
            	BeanCard beanCard = listApplied.get(position);
            	Intent intent = new Intent(ActFinanceCard.this, ActFinanceCardAdd.class);
            	intent.putExtra(ActFinanceCardAdd.INTENT_NAME_PARSE_ID, parseId);
            	intent.putExtra(ActFinanceCardAdd.INTENT_NAME_CARD_ID, beanCard.getId());
            	intent.putExtra(ActFinanceCardAdd.INTENT_NAME_NO, beanCard.getNo());
            	intent.putExtra(ActFinanceCardAdd.INTENT_NAME_TYPE, beanCard.getType());
            	intent.putExtra(ActFinanceCardAdd.INTENT_NAME_COMPANY, beanCard.getCompany());
            	ActFinanceCard.this.startActivityForResult(intent, ActFinanceCardAdd.CODE_REQUEST_FOR_MODIFY_CARD);
            	break;
            }
        }
	}
	
}
