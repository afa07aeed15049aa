package ke.co.simbicom.app;

import android.app.admin.DeviceAdminReceiver;

/** Device admin that device-owner mode (the whole-tablet kiosk) needs:
 *  dpm set-device-owner ke.co.simbicom.app/.AdminReceiver */
public class AdminReceiver extends DeviceAdminReceiver { }
