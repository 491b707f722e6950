package workers;

import android.content.Context;

import com.quadeno.callsmsblocker.ConditionalWorker;
import com.quadeno.callsmsblocker.backend.NetworkUtils;
import com.quadeno.callsmsblocker.backend.ServerConst;
import com.quadeno.callsmsblocker.backend.Token;
import com.quadeno.callsmsblocker.backend.ws.GlobalBlacklistUpdateService;
import com.quadeno.callsmsblocker.backend.ws.RegexUpdateService;
import com.quadeno.callsmsblocker.backend.ws.RegisterService;

/**
 * Every twelve hours while online, syncs the blocker with its server: registers the device when it
 * has no token yet, then fetches the regex spam-pattern and global black/trust list updates.
 */
public class BlockListWorker extends ConditionalWorker.TimeConditionalWorker {

    @Override
    protected String getLastRunPrefKey() {
        return ServerConst.Update.SHARE_PREF_LAST_UPDATE_TIME;
    }

    @Override
    protected long getFrequency() {
        return TWELVE_HOURS_IN_MILISEC;
    }

    @Override
    public boolean shouldRun(Context context) {
        return super.shouldRun(context) && NetworkUtils.isNetworkConnected(context);
    }

    /** Done only once the device holds a token; without one nothing was updated. */
    @Override
    public boolean run(Context context) {
        if (Token.getToken(context) <= 0) {
            new RegisterService(context).register();
        }
        new RegexUpdateService(context).update();
        new GlobalBlacklistUpdateService(context).update();
        return Token.getToken(context) > 0;
    }
}
