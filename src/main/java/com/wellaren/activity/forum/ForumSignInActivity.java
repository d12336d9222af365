/*
 * Signs in with the two form fields, user name then password, and only after a successful login
 * loads the user session and saves the credentials. An exception in either later step turns the
 * result into a failure that carries the exception's message, so the caller sees a refusal rather
 * than a success.
 */
package com.wellaren.activity.forum;

import com.learn.germanrus.R;

import app.core.forum.ForumManager;

/**
 * Signs the module in with a user name and password, and stores them for later sign-ins.
 */
public class ForumSignInActivity extends ForumFormActivity {

    public ForumSignInActivity() {
        super(R.layout.forum_sign_in, 2, R.id.username, R.id.password);
    }

    @Override
    public ForumManager.ActionResult send(String[] values) {
        // login takes no module id and acts on the current module, so this form's module must be
        // made current first.
        appContext.moduleTracker.setCurrentModule(moduleId);
        ForumManager.ActionResult result = appContext.forumManager.login(values[0], values[1]);
        if (result.success) {
            try {
                appContext.forumManager.loadUserSession(moduleId);
                appContext.accountStore.saveAccount(appContext.forumManager.getModule(moduleId), values[0], values[1]);
            } catch (Exception ex) {
                result.success = false;
                result.message = ex.getMessage();
            }
        }
        return result;
    }
}
