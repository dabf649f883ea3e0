package com.sellerio.lib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.sellerio.lib.R;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.core.RequestCodes;
import com.sellerio.lib.flavor.lock.LockScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PinLockTest {

  @Test
  public void setsAPinRefusingAShortOneAndAMismatchedConfirmation() {
    Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
    CoreManager.getInstance().requireFlavorConfig().showLock(settings, LockScreen.LockType.PIN, RequestCodes.PIN_LOCK);
    PincodeLockActivity create = launch(shadowOf(settings).getNextStartedActivityForResult().intent);

    type(create, "12");
    assertEquals(create.getString(R.string.sf__pin_too_short), label(create));
    assertFalse(create.findViewById(R.id.ok_button).isEnabled());

    type(create, "1234");
    create.findViewById(R.id.ok_button).performClick();
    ShadowActivity.IntentForResult confirmation = shadowOf(create).getNextStartedActivityForResult();
    PincodeLockActivity confirm = launch(confirmation.intent);
    type(confirm, "4321");
    confirm.findViewById(R.id.ok_button).performClick();
    assertEquals(confirm.getString(R.string.sf__pins_dont_match), label(confirm));
    assertFalse(confirm.isFinishing());

    type(confirm, "1234");
    confirm.findViewById(R.id.ok_button).performClick();
    assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
    shadowOf(create).receiveResult(confirmation.intent, Activity.RESULT_OK, null);
    assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
    assertEquals("1234", CoreManager.getInstance().requireFlavorConfig()
        .extractSecret(LockScreen.LockType.PIN, shadowOf(create).getResultIntent()));
  }

  @Test
  public void theLockScreenAsksAndRefusesAWrongPin() {
    Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
    CoreManager.getInstance().requireFlavorConfig().startLockForResult(screen, LockScreen.LockType.PIN, "1234", RequestCodes.LOCK_SCREEN);
    PincodeLockActivity lock = launch(shadowOf(screen).getNextStartedActivityForResult().intent);
    assertFalse(lock.isFinishing());

    type(lock, "0000");
    lock.findViewById(R.id.ok_button).performClick();
    assertEquals(lock.getString(R.string.sf__pins_dont_match), label(lock));
    type(lock, "1234");
    lock.findViewById(R.id.ok_button).performClick();
    assertTrue(lock.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
  }

  private static PincodeLockActivity launch(Intent intent) {
    return Robolectric.buildActivity(PincodeLockActivity.class, intent).setup().get();
  }

  private static void type(Activity activity, String text) {
    ((EditText) activity.findViewById(R.id.pincode_text)).setText(text);
  }

  private static String label(Activity activity) {
    return ((TextView) activity.findViewById(R.id.pincode_label)).getText().toString();
  }
}
