/*
 * Shows ModifySecurityCodeDialog over a bare Robolectric activity and checks, through two of its
 * view ids, that its password form was inflated.
 */
package com.lannovia.PhyCam;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModifySecurityCodeDialogTest {

	@Test
	public void inflatesThePasswordForm() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ModifySecurityCodeDialog dlg = new ModifySecurityCodeDialog(activity, "Front door");
		dlg.show();
		assertNotNull(dlg.findViewById(R.id.edtOldPassword));
		assertNotNull(dlg.findViewById(R.id.btnOK));
	}
}
