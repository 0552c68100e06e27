/*
 * Lets other apps run player commands by broadcast. An intent whose action is the prefix plus
 * "RPC_CALL" and that carries a non-null "command" string is passed to the running player
 * service's executeCommand. If the service is not running, nothing happens.
 */
package com.ralbenex.mp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NeutronMPRpc extends BroadcastReceiver {
    @Override
	public void onReceive(Context context, Intent intent) {
        if (intent == null)
            return;
		String action = intent.getAction();
        if (action == null)
            return;
        final String prefix = "com.ralbenex.mp.action.";
        if (!action.startsWith(prefix))
            return;
        NeutronMPService svc = NeutronMP.getService();
        if (svc == null)
            return;
        if (action.equals(prefix + "RPC_CALL")) {
            String cmd = intent.getStringExtra("command");
            if (cmd != null)
                svc.executeCommand(cmd);
        }
    }
}
