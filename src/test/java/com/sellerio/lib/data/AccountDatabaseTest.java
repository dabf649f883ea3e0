package com.sellerio.lib.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.provider.Settings;

import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.data.model.Account2;
import com.sellerio.lib.data.model.AccountDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountDatabaseTest {
  private final CoreManager core = CoreManager.getInstance();

  @Before
  public void setUp() {
    // The key derivation reads the device id, which every device has and Robolectric leaves unset.
    Settings.Secure.putString(core.getContext().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
  }

  @Test
  public void commonDatabaseKeepsSignedInAccounts() {
    core.getDataStore().setupCommonDb();
    AccountDao accounts = core.getLoginStore();
    Account2 ann = new Account2();
    ann.jid = "ann@example.com";
    accounts.insert(ann);

    assertEquals(ann.id, accounts.findByJid("ann@example.com").id);
    assertNull(accounts.findByJid("bob@example.com"));
  }
}
