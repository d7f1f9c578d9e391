/*
 * Adds a custom field through the cloud custom-field screen's menu and editor dialog, with a stub
 * server behind it. It then checks the list lines and the register form: the key is expected to be
 * field_1, the type line joins type and required with " · ", and the register form marks the field
 * with " *".
 */
package com.renrolio.inoutstock.cloudasset;

import static com.renrolio.inoutstock.cloudasset.CloudAssetScreens.await;
import static com.renrolio.inoutstock.cloudasset.CloudAssetScreens.dialog;
import static com.renrolio.inoutstock.cloudasset.CloudAssetScreens.field;
import static com.renrolio.inoutstock.cloudasset.CloudAssetScreens.str;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import com.renrolio.inoutstock.AppHost;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.ui.asset.AssetCloudFieldActivity;
import com.renrolio.inoutstock.ui.asset.AssetRegisterActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import wmsstub.WmsStubServer;

/**
 * Online: a required text field added on the cloud custom-field screen is stored by the server (target 3), listed
 * with its generated key, and offered on the register form.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudAssetFieldTest {

    private WmsStubServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    @Test
    public void onlineFieldIsAddedAndOfferedOnTheRegisterForm() throws Exception {
        server = CloudAssetScreens.onlineAssetSession();

        AssetCloudFieldActivity fields = AppHost.start(AssetCloudFieldActivity.class);
        // The empty text shows the list has loaded with no fields before one is added.
        await(fields, str(R.string.asset_empty));
        // clickMenuItem returns true only if the menu item was found and handled.
        assertTrue(shadowOf(fields).clickMenuItem(R.id.asset_add_action));
        AlertDialog editor = dialog();
        field(editor.getWindow().getDecorView(), R.string.custom_label).setText("保修到期");
        // Only the CheckBox labelled as required is ticked; any other box keeps its state.
        for (CheckBox box : CloudAssetScreens.views(editor.getWindow().getDecorView(), CheckBox.class)) {
            if (str(R.string.custom_required).contentEquals(box.getText())) box.setChecked(true);
        }
        // The positive button saves the field, and the list is awaited below rather than idled
        // here.
        assertTrue(editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick());

        await(fields, "保修到期");
        await(fields, str(R.string.custom_key_value, "field_1"));
        await(fields, str(R.string.custom_type_text) + " · " + str(R.string.custom_required));

        // The register form is opened with the receipt extra, the same one the Excel test passes,
        // and must label the new field as required.
        AssetRegisterActivity register = AppHost.start(AssetRegisterActivity.class,
                new Intent(AppHost.app(), AssetRegisterActivity.class).putExtra("receipt", true));
        await(register, "保修到期 *");
    }
}
