/*
 * Changes the user's password in the background through PRRequests.changePassword. It reports back
 * through the same params object it was given, with the boolean outcome stored in its result
 * field. Any Throwable from the request is kept with setException, so AsyncTaskPR passes it to the
 * listener together with the params.
 */
package com.evsanor.pressreader.android.core;

public class ChangePasswordTask extends AsyncTaskPR<Void, Void, ChangePasswordTask.ChangePasswordParams>
{

    private ChangePasswordParams mPassword;
    
    public ChangePasswordTask(ChangePasswordParams password)
    {
        mPassword = password;
    }  
    
    @Override
    protected ChangePasswordParams doInBackground(Void... params)
    {
        try
        {
            // If the call throws, result keeps its previous value, which is false for a newly
            // created params object.
            mPassword.result = PRRequests.changePassword(mPassword.oldPassword, mPassword.newPassword);
        } catch (Throwable e) 
        {
            setException(e);
        }
        // The same instance passed to the constructor is returned, so the caller's object itself
        // holds the outcome.
        return mPassword;
    }

    public static class ChangePasswordParams
    {
        public String oldPassword, newPassword;
        public boolean result;
        
        public ChangePasswordParams()
        {
            
        }
        
        public ChangePasswordParams(String oldPassword, String newPassword)
        {
            this.oldPassword = oldPassword;
            this.newPassword = newPassword;
        }
    }
}
