/*
 * Checks that each tile on the employee home either opens its screen or leaves the home in front
 * with a refusal dialog, depending on the logged-in user's permissions. Both tests log in and pass
 * the permission screen first. scanTile checks tiles that open ScanSerialActivity in a given mode.
 * refused checks that a tile's dialog shows the exact message and dismisses it with OK.
 */
package com.talnovia.activity;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.talnovia.Device;
import com.talnovia.common.Constant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EmpHomeActivityTest {

    private Device device;

    @Before
    public void setUp() throws Exception {
        device = new Device();
    }

    @After
    public void tearDown() {
        device.stop();
    }

    /** clerk (seed.json) may only order. */
    @Test
    public void orderTilesOpenAndTheOthersRefuseWithoutTheirPermission() {
        device.login("clerk", "clerk123");
        // The permission_btnEnterEdit button leads to the employee home, where every tile tap
        // starts.
        assertEquals(EmpHomeActivity.class, device.click("permission_btnEnterEdit").getClass());
        assertEquals(CategoryProduct.class, device.click("ll_hose_order").getClass());
        // Going back returns to the home so the next tile can be tapped.
        device.back();
        assertEquals(CategorySelectionToEditActivity.class, device.click("ll_edit_order").getClass());
        device.back();
        refused("ll_remove_order", "You don't have permission to remove products.");
        refused("ll_add_notes", "You don't have permission to add notes products.");
        refused("ll_re_certify_order", "You don't have permission to recertifty products.");
        refused("ll_repair_order", "You don't have permission to repair products.");
    }

    /** fitter (seed.json) may remove, add notes, recertify and repair, but not order. */
    @Test
    public void scanTilesOpenTheScanInTheirModeAndOrderTilesRefuse() {
        device.login("fitter", "fit123");
        device.click("permission_btnEnterEdit");
        scanTile("ll_remove_order", "Remove");
        scanTile("ll_add_notes", "Add Notes");
        scanTile("ll_re_certify_order", "Recertify");
        scanTile("ll_repair_order", "Repair");
        refused("ll_hose_order", "You don't have permission to order products.");
        refused("ll_edit_order", "You don't have permission to order products.");
    }

    private void scanTile(String tile, String mode) {
        // Each scan tile opens the same scan screen; only its title and the mode flags tell the
        // modes apart.
        assertEquals(ScanSerialActivity.class, device.click(tile).getClass());
        assertEquals(mode, ((TextView) device.view("title")).getText().toString());
        // The four Constant mode flags are static. The list must hold only the mode just opened,
        // so a flag left set by an earlier tile fails the check.
        List<String> on = new ArrayList<>();
        if (Constant.btnRemove) on.add("Remove");
        if (Constant.btnAddNotes) on.add("Add Notes");
        if (Constant.btnRecertify) on.add("Recertify");
        if (Constant.btnRepair) on.add("Repair");
        assertEquals(Collections.singletonList(mode), on);
        // Back from the scan screen must land on the home again, ready for the next tile.
        assertEquals(EmpHomeActivity.class, device.back().getClass());
    }

    private void refused(String tile, String message) {
        // A refused tile must not leave the home. The exact message is checked, and OK closes the
        // dialog before the next tap.
        assertEquals(EmpHomeActivity.class, device.click(tile).getClass());
        assertEquals(message, device.dialogMessage());
        device.answer("OK");
    }
}
