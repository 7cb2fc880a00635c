/*
 * Lists sessions under the session prompt, labelled by sessionName, and can add a final row for a
 * new session.
 */
package pt.telnotec.accesscontrolapp.adapters;

import android.content.Context;

import java.util.List;

import pt.telnotec.accesscontrolapp.Models.Session;
import pt.telnotec.accesscontrolapp.R;

public class SessionsSpinnerAdapter extends PromptSpinnerAdapter<Session> {

    /**
     * With canAddSession a last row "new session" holds a session with sessionId 0.
     */
    public SessionsSpinnerAdapter(Context context, List<Session> sessions, boolean canAddSession) {
        super(context, R.string.chooseSpinnerSession, sessions);
        // The new-session row comes after all real sessions. It has eventId 0 and sessionId 0, and
        // only its name is set.
        if (canAddSession) {
            Session newSession = new Session(0);
            newSession.sessionName = context.getString(R.string.newSession);
            add(newSession);
        }
    }

    @Override
    protected String getLabel(Session session) {
        return session.sessionName;
    }
}
