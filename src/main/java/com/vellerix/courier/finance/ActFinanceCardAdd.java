/*
 * Checks the form, asks for a password, then posts all fields as one JSON string to add_card or
 * modify_card, depending on whether a card came in through the intent. initRqData fills the shared
 * map, the password callback adds "passwd" and modifyCard adds "id". exit() later reads that same
 * map back into the result extras, and isSaved, set only on a success code, gates that result. In
 * modify mode the form is prefilled from the extras, and getCard fetches the holder's name and id
 * number. Tapping or long-pressing the description and remark lines offers to copy a fixed payee
 * value or the user's name.
 */
package com.vellerix.courier.finance;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.widget.WdTopBar;
import com.vellerix.courier.R;
import com.vellerix.courier.app.MainDO;
import com.vellerix.courier.app.MyUtils;
import com.vellerix.courier.utils.BbgJSONUtil;
import com.vellerix.courier.utils.MyProperUtil;

import java.util.HashMap;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

import org.json.JSONObject;

/**
 * Adds a new payout card, or edits an existing one when a card id extra is present. It returns the
 * saved values to ActFinanceCard through exit().
 */
public final class ActFinanceCardAdd extends BaseAct implements CardType {

	/**
	 * Request codes ActFinanceCard uses in onActivityResult to tell an added card from an edited
	 * one.
	 */
	static final int CODE_REQUEST_FOR_ADD_CARD = 3;
	static final int CODE_REQUEST_FOR_MODIFY_CARD = 4;
	/**
	 * Set only after a successful save; otherwise no result is set, and the caller's lists stay
	 * unchanged.
	 */
	static final int CODE_RESULT_SUC = 1;
	
	/**
	 * Extra keys shared with ActFinanceCard; the presence of INTENT_NAME_CARD_ID on arrival
	 * decides add versus modify mode.
	 */
	static final String INTENT_NAME_PARSE_ID = "b";
	static final String INTENT_NAME_CARD_ID = "a";
	static final String INTENT_NAME_NO = "c";
	static final String INTENT_NAME_TYPE = "d";
	static final String INTENT_NAME_COMPANY = "e";
	
	private long parseId;
	private boolean isModify;
	// the server saved the card (790 added, 798 modified)
	private boolean isSaved;
	/**
	 * Non-null only in modify mode; clickApply uses it to choose modifyCard over addCard.
	 */
	private BeanCard beanCard;
	
	/**
	 * Payee values copied to the clipboard by showCopyDialog, chosen by the current cardType.
	 */
	private final String BBG_ALIPAY = "payee@mail.example";
	private final String BBG_BANK = "0000000000000000000";
	private String[] cardTypes;
	private ArrayAdapter<String> cardTypeAdapter;

	/**
	 * Request fields built by initRqData; empty when a check fails, and read again by exit() for
	 * the result extras.
	 */
	private Map<String, Object> map;
	@InjectView(id=R.id.afca_wtb)
	private WdTopBar wtb;
	@InjectView(id=R.id.finance_card_add_account)
	private EditText etAccount;
	@InjectView(id=R.id.finance_card_add_account_again)
	private EditText etAccountAgain;
	@InjectView(id=R.id.finance_card_add_company)
	private EditText etCompany;
	@InjectView(id=R.id.finance_card_add_name)
	private EditText etName;
	@InjectView(id=R.id.finance_card_add_idno)
	private EditText etIdno;
	@InjectView(click="onClickCallBack", id=R.id.finance_card_add_description2)
	private TextView tvDescr2;
	@InjectView(click="onClickCallBack", id=R.id.finance_card_add_remark)
	private TextView tvRemark;
	// 0 bank card, 1 alipay
	private int cardType = CARD_TYPE_ALIPAY;

	@InjectView(id=R.id.finance_card_add_type)
	private Spinner spType;
	@InjectView(id=R.id.afca_v_company)
	private View vCompany;
	
	// 卡审核中info
	@InjectView(id=R.id.finance_card_add_info)
	private View vInfo;
	@InjectView(click="onClickCallBack", id=R.id.finance_card_add_apply)
	private Button btApply;
	
	private MainDO mCour = MainDO.getIns();
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_parse_card_add);
        
        Intent intent = getIntent();
        parseId = intent.getLongExtra(INTENT_NAME_PARSE_ID, -1);
        // -1 means no card was passed, so the screen works in add mode.
        long cardId = intent.getLongExtra(INTENT_NAME_CARD_ID, -1);
        isModify = (cardId != -1);
        if (isModify) {
        	beanCard = new BeanCard(cardId, 
            		intent.getStringExtra(INTENT_NAME_NO), 
            		intent.getIntExtra(INTENT_NAME_TYPE, -1), 
            		intent.getStringExtra(INTENT_NAME_COMPANY));
        }

       	initView();
    }
    
	@Override
	public void onBackPressed() {
		// exit() sets the result before the back press finishes, so the caller still receives the
		// saved card.
		exit();
		super.onBackPressed();
	}

	private void initView() {
		cardTypes = getResources().getStringArray(R.array.card_type);
		cardTypeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, cardTypes);
		spType.setAdapter(cardTypeAdapter);

		if (beanCard != null) {
			wtb.setText(R.string.afca_title_modify);
			
			etAccount.setText(beanCard.getNo());
			etAccountAgain.setText(beanCard.getNo());
			StringBuffer cardInfo = new StringBuffer(beanCard.getNo());
			// Spinner row 1 is bank and row 0 is Alipay, matching MyOnSelectedListener, which sets
			// cardType and the company row for the chosen row.
			switch (beanCard.getType()) {
			case CARD_TYPE_BANK:
				spType.setSelection(1);
				tvDescr2.setText(R.string.afca_descr2);
				etCompany.setText(beanCard.getCompany());
				cardInfo.append("\n").append(beanCard.getCompany());
				break;
			case CARD_TYPE_ALIPAY:
				spType.setSelection(0);
				tvDescr2.setText(R.string.afca_descr5);
				cardInfo.append("\n").append("支付宝");
				break;
			}
			
			// vInfo is shown at once in modify mode; in add mode it appears only after a
			// successful add.
			vInfo.setVisibility(View.VISIBLE);
			
			btApply.setText(R.string.set_confirm);
			
			// Name and id number are not passed as extras, so they are fetched from the server.
			getCard();
		}
		
		spType.setOnItemSelectedListener(new MyOnSelectedListener());
		// Shows the user's name, the same value that the remark copy option puts on the clipboard.
		tvRemark.setText(mCour.getName());
		tvDescr2.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				showCopyDialog(R.string.afca_d_copy, true);
				
				return true;
			}
		});
		tvRemark.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				showCopyDialog(R.string.afca_d_remark, false);
				
				return true;
			}
		});
	}
	
	public void onClickCallBack(View view) {
        switch (view.getId()) {
        case R.id.finance_card_add_description2:
        	showCopyDialog(R.string.afca_d_copy, true);
        	break;
        case R.id.finance_card_add_remark:
        	showCopyDialog(R.string.afca_d_remark, false);
        	break;
        case R.id.finance_card_add_apply:
        	clickApply();
        	break;
        }
    }
	
	@SuppressLint("HandlerLeak")
	private void clickApply() {
    	// initRqData shows its own toast and leaves map empty on the first failed check, so
    	// nothing more happens then.
    	initRqData();
        
    	if (!map.isEmpty()) {
        	// The request is sent only once the password dialog succeeds; its "passwd" value joins
        	// the other fields in map.
        	MyUtils.showDialogPasswd(this, new CallbackBbg() {
				
				@Override
				public void suc(Object jo) {
					map.put("passwd", BbgJSONUtil.getString((JSONObject) jo, "passwd"));
	    			
	    			if (beanCard != null) {
	    				modifyCard();
	    			} else {
	    				addCard();
	    			}
				}
			});
        }
	}
	
	/**
	 * With isBBGNo set, the payee value for the current cardType is copied, otherwise the user's
	 * name; nothing is copied until the positive button is pressed.
	 */
	private void showCopyDialog(int resId, boolean isBBGNo) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        dialog.setPositiveButton(resId, new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int which) {
            	ClipboardManager cbm = (ClipboardManager) context.getSystemService(CLIPBOARD_SERVICE);
            	if (isBBGNo) {
            		if (cardType == CARD_TYPE_ALIPAY) {
                		cbm.setText(BBG_ALIPAY);
                	} else {
                		cbm.setText(BBG_BANK);
                	}
            	} else {
            		cbm.setText(mCour.getName());
            	}
            }
        });
        
		dialog.create().show();
	}

	private void addCard() {
		StringBuffer cardInfo = new StringBuffer(map.get("no").toString());
		switch (cardType) {
		case CARD_TYPE_BANK:
			cardInfo.append("\n").append(map.get("company").toString());
			break;
		case CARD_TYPE_ALIPAY:
			cardInfo.append("\n").append("支付宝");
			break;
		}
		// The whole map, passwd included, is sent as one JSON string in the "data" parameter.
		JSONObject json = new JSONObject(map);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("data", json.toString());

		String url = MyProperUtil.getUrl(this, "add_card");
		DhNet dhNet = new DhNet(url, params);
		dhNet.doPostInDialog(getResources().getString(R.string.apply), new NetTask(this) {

			@Override
			public void doInUI(Response response, Integer transfer) {
				// 790 is the add success code; isSaved is set before the dialog, so a later back
				// press still returns the card.
				if (790 == JSONUtil.getInt(response.jSON(), "code")) {
					isSaved = true;
					new AlertDialog.Builder(ActFinanceCardAdd.this).setTitle(R.string.dialog_alert)
				         .setMessage(R.string.afca_dm_pay_confirm)
				         .setPositiveButton(R.string.known, new DialogInterface.OnClickListener() {
				             @Override
				             public void onClick(DialogInterface dialog, int which) {
				            	 // Dismissing the dialog moves the form to its after-save state:
				            	 // the matching description, the info view shown and the apply
				            	 // button hidden so it cannot be pressed again.
				            	 switch (cardType) {
								case CARD_TYPE_BANK:
									tvDescr2.setText(R.string.afca_descr2);
									break;
								case CARD_TYPE_ALIPAY:
									tvDescr2.setText(R.string.afca_descr5);
									break;
								}
								vInfo.setVisibility(View.VISIBLE);
								btApply.setVisibility(View.GONE);
				            	 clearFocus();
				             }

				         }).create().show();
				} else {
					Toast.makeText(ActFinanceCardAdd.this, JSONUtil.getString(response.jSON(), "message"), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	private void getCard() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("cardId", beanCard.getId());

		String url = MyProperUtil.getUrl(this, "get_card");
		DhNet dhNet = new DhNet(url, params);
		dhNet.doGet(new NetTask(this) {

			@Override
			public void doInUI(Response response, Integer transfer) {
				// 900 is this endpoint's success code; on any other code the name and id fields
				// stay empty.
				if (900 == JSONUtil.getInt(response.jSON(), "code")) {
					JSONObject jo = JSONUtil.getJSONObject(response.jSON(), "data");

					etName.setText(JSONUtil.getString(jo, "name"));
					etIdno.setText(JSONUtil.getString(jo, "idno"));
				}
			}
		});
	}
	
	private void modifyCard() {
		// The id goes into map itself, not only into the request, because exit() reads it back for
		// INTENT_NAME_CARD_ID.
		map.put("id", beanCard.getId());
    	
    	JSONObject json = new JSONObject(map);
    	Map<String, Object> params = new HashMap<String, Object>();
		params.put("data", json.toString());
		
		String url = MyProperUtil.getUrl(this, "modify_card");
		DhNet dhNet = new DhNet(url, params);
		dhNet.doPostInDialog(getResources().getString(R.string.apply), new NetTask(this) {

			@Override
			public void doInUI(Response response, Integer transfer) {
				// 798 means the edit was saved; the apply button is hidden, but the form stays on
				// screen until back is pressed.
				if (798 == JSONUtil.getInt(response.jSON(), "code")) {
					isSaved = true;
					new AlertDialog.Builder(ActFinanceCardAdd.this).setTitle(R.string.dialog_alert)
				         .setMessage(R.string.afca_title_modify)
				         .setPositiveButton(R.string.known, null)
				         .create().show();
					
					btApply.setVisibility(View.GONE);
				} else {
					Toast.makeText(ActFinanceCardAdd.this, JSONUtil.getString(response.jSON(), "message"), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * A fresh map on each call means a failed check leaves it empty. Checks run in order: account
	 * present, repeated account equal (both trimmed), company for bank cards only, name, id
	 * number; the first failure toasts and focuses its field. Example: bank type with an empty
	 * company returns before the name is read.
	 */
	private void initRqData() {
		map = new HashMap<String, Object>();
		
		String account = etAccount.getText().toString().trim();
		if (MyUtils.isEmpty(account)) {
			Toast.makeText(this, R.string.afca_t_account_null, Toast.LENGTH_SHORT).show();
			etAccount.requestFocus();
		} else if (!account.equals(etAccountAgain.getText().toString().trim())) {
			Toast.makeText(this, R.string.afca_t_account_unsame, Toast.LENGTH_SHORT).show();
			etAccountAgain.requestFocus();
		} else {
			// Stays null for Alipay, so the "company" key is still put, holding null.
			String company = null;
			if (cardType == CARD_TYPE_BANK) {
				company = etCompany.getText().toString();
				if (MyUtils.isEmpty(company)) {
					Toast.makeText(this, R.string.afca_t_company_null, Toast.LENGTH_SHORT).show();
					etCompany.requestFocus();
					return;
				}
			}
			String name = etName.getText().toString();
			if (MyUtils.isEmpty(name)) {
				Toast.makeText(this, R.string.afca_t_name_null, Toast.LENGTH_SHORT).show();
				etName.requestFocus();
			} else {
				String idno = etIdno.getText().toString();  
				if (MyUtils.isEmpty(idno)) {
					Toast.makeText(this, R.string.afca_t_idno_null, Toast.LENGTH_SHORT).show();
					etIdno.requestFocus();
				} else {
					map.put("parseId", parseId);
					map.put("no", account);
					map.put("type", cardType);
					map.put("company", company);
					map.put("name", name);
					map.put("idno", idno);	
					map.put("editor", MainDO.getIns().getUid());
				}
			}
		}
	}
	
	/**
	 * The result is set before finish(), which is needed for the caller to receive it.
	 */
	private void exit() {
		Intent intent = new Intent();

		// A result is returned only if the server saved the card from this screen.
		if (isSaved) {
			// Reads back the values that were posted, so the caller shows the card as it was sent.
			intent.putExtra(INTENT_NAME_CARD_ID, (Long) map.get("id"));
			intent.putExtra(INTENT_NAME_NO, (String) map.get("no"));
			intent.putExtra(INTENT_NAME_COMPANY, (String) map.get("company"));
			intent.putExtra(INTENT_NAME_TYPE, (Integer) map.get("type"));

			setResult(CODE_RESULT_SUC, intent);
		}
		
		finish();
	}
	
	/**
	 * Called once the add is confirmed, to take focus off every input of the finished form.
	 */
	private void clearFocus() {
		etAccount.clearFocus();
		etAccountAgain.clearFocus();
		etCompany.clearFocus();
		etIdno.clearFocus();
		etName.clearFocus();
	}
	private class MyOnSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    		// Position 0 maps to Alipay and 1 to bank; only bank shows the company row, which
    		// initRqData then requires.
    		switch (position) {
    		case 0:
    			vCompany.setVisibility(View.GONE);
    			cardType = CARD_TYPE_ALIPAY;
    			break;
    		case 1:
    			vCompany.setVisibility(View.VISIBLE);
    			cardType = CARD_TYPE_BANK;
    			break;
    		}
        }
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
	}

}
