/*
 * Polls the server's invited-project list until it finds one this user can take on, then hands it
 * to a listener. startPolling runs a PollTask whose background step returns the first invited
 * project whose name contains neither " - Speak" nor " - Tell", whose story file matches a locally
 * listed story, and which another user owns. On the main thread, a hit stops polling, stores the
 * project in assignment and notifies the listener. A miss or an error schedules a fresh task 15
 * seconds later. acceptAssignment opens the stored project and restarts polling five seconds
 * later; stopPolling ends the cycle by flagging the running task.
 */
package com.beltato.moooplus;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.List;

import project.RemoteProject;
import project.RemoteProjects;

public class AssignmentPoller {
    /**
     * The task currently driving the cycle; null means no cycle is active, which is what
     * startPolling checks before starting one.
     */
    PollTask pollTask;
    /**
     * Held weakly so the poller does not keep the listener alive; a collected listener simply
     * misses the notification.
     */
    WeakReference<AssignmentListener> listener;
    /**
     * Last project found, reset to null by each startPolling and read by acceptAssignment.
     */
    public RemoteProject assignment;


    private class PollTask extends AsyncTask<Void, Void, RemoteProject> {
        private Exception e;
        /**
         * Per-task flag set by stopPolling. The result handler and the delayed restart both test
         * it on this same task, so flagging the old task ends the cycle even after pollTask is
         * cleared.
         */
        boolean stopped = false;

        protected RemoteProject findAssignment(Void... params) {
            try {
                List<RemoteProject> projects = RemoteProjects.getInstance().listInvitedProjects();

                for (RemoteProject project : projects) {
                    boolean match = false;
                    if(project.name.contains( " - Speak") || project.name.contains( " - Tell"))
                        continue;
                    for (StoryThumbnail story : StoryManager.getInstance().storyInfos) {
                        if (project.storyFile.equals(story.fileName))
                        {
                            match = true;
                            break;
                        }
                    }
                    if(!match)
                        continue;
                    // Projects owned by the signed-in user are skipped; the first project passing
                    // every test is returned, so list order decides among several.
                    if(project.owner.equals(UserSession.getInstance().userName))
                        continue;
                    else return project;
                }
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                // A failure is reported as no result, which handleResult treats like an empty poll
                // and retries later.
                this.e = e;
                return null;
            }
        }

        protected void handleResult(RemoteProject result)
        {
            if(result != null)
            {
                if(!stopped)
                {
                    // Stopping first clears pollTask, so a later startPolling, for example from
                    // acceptAssignment, is able to start a new cycle.
                    stopPolling();
                    assignment = result;
                    if(listener != null  && listener.get() != null)
                    {
                        listener.get().onAssignment(result);
                        Log.d("ASS", "Notify " + result.id);
                    }

                }

                else
                    Log.d("ASS", "What!");

            }
            else {

                if(!stopped) {
                    Log.d("ASS", "Poll later!");
                    // A Handler built without a looper binds to the current thread; this runs in
                    // onPostExecute, so the restart is posted to the main thread.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Rechecked when the timer fires because stopPolling may have run
                            // during the 15-second wait.
                            if (!stopped) {
                                pollTask = new PollTask();
                                pollTask.execute();
                            }
                            else
                            {
                                Log.d("ASS", "Stopped 2");
                            }

                        }
                    }, 15000);
                }
                else {
                    Log.d("ASS", "Stopped 1");
                }
            }
        }

        @Override
        protected RemoteProject doInBackground(Void... params) {
            return findAssignment(params);
        }

        @Override
        protected void onPostExecute(RemoteProject result) {

            handleResult(result);

        }
    }

    public interface AssignmentListener {
        public void onAssignment(RemoteProject assignment);
    }
    public AssignmentPoller()
    {

    }


    public void startPolling()
    {

        // Returns when a cycle is already running, so repeated calls never start parallel tasks.
        if(pollTask != null)
            return;
        // No polling while hasUnnamedCurrent reports true.
        if(UserSession.getInstance().hasUnnamedCurrent())
            return;

        assignment = null;

        pollTask = new PollTask();
        pollTask.execute();

    }

    public void setListener(AssignmentListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    public void acceptAssignment()
    {
        if(assignment == null)
            return;
        Log.d("ASS", "Accept " + assignment.id);
        new AsyncTask<RemoteProject, Void, Void>() {

            protected Void acceptRemote(RemoteProject... assignments)
            {
                // Opening the project runs off the main thread, and its outcome is ignored.
                RemoteProjects.getInstance().openProject(assignments[0]);
                return null;
            }

            protected void onAccepted(Void v)
            {

            }

            @Override
            protected Void doInBackground(RemoteProject[] params) {
                return acceptRemote(params);
            }

            @Override
            protected void onPostExecute(Void result)
            {
                onAccepted(result);
            }
        }.execute(assignment);

        // Run 5 sec later again!
        new Handler().postDelayed( new Runnable() {
            @Override
            public void run() {
                // Fires five seconds after the accept task is launched, not after it finishes;
                // startPolling then clears assignment and starts only if no cycle is running.
                startPolling();
            }
        }, 1000 * 5);

    }

    public void stopPolling()
    {
        if(pollTask != null)
        {
            // The task is flagged rather than cancelled, so a background step already running
            // still finishes, and handleResult then discards its result.
            pollTask.stopped = true;
            pollTask = null;
            Log.d("ASS", "Stop poll!");
        }
    }
}
