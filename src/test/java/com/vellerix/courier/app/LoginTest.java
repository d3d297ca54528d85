package com.vellerix.courier.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.vellerix.courier.AppTest;
import com.vellerix.courier.activity.ActPhone;

import org.junit.Test;

public class LoginTest extends AppTest {
	@Test
	public void goodLoginFillsMainDOAndOpensActPhone() {
		ActPhone phone = login("courier1");
		assertFalse(phone.getIntent().getBooleanExtra("isAutoLogin", true));
		assertEquals(1001, MainDO.getIns().getUid());
		assertEquals(4, MainDO.getIns().getListLineDetail().size());
	}

	@Test
	public void secondLoginAfterReset() {
		ActPhone phone = login("courier2");
		assertEquals(1002, MainDO.getIns().getUid());
	}
}
