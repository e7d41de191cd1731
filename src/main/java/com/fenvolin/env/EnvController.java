/*
 * Holds the selected environment in a singleton, read from a private SharedPreferences file. A
 * switch writes the new value and kills the process. Until initEnv runs, getCurrentEnv returns
 * OnLine.
 */
package com.fenvolin.env;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class EnvController {

    public enum Env {
        OnLine,
        Pre,
        Daily
    }

    private Env env = Env.OnLine;

    private EnvController(){

    }

    private static class EnvironmentCompatHolder{
        private static final EnvController INSTANCE = new EnvController();
    }

    public static EnvController getInstance(){
        return EnvironmentCompatHolder.INSTANCE;
    }

     /**
     * use getInstance() instead
     */
     @Deprecated
     public static EnvController getInstance(Context context){
         return EnvironmentCompatHolder.INSTANCE;
     }

    public void initEnv(Application application){
        initEnv(application, Env.OnLine);
    }

    public void initEnv(Application application,Env defaultEnv){
        try{
            SharedPreferences prefs = application.getSharedPreferences(KEY, Context.MODE_PRIVATE);
            String envStr = prefs.getString(KEY, defaultEnv.name());
            // A stored name that matches no constant makes valueOf throw. The catch then sets
            // OnLine, not the given default.
            env = Env.valueOf(envStr);
        }catch(Exception e){
            e.printStackTrace();
            env = Env.OnLine;
        }

    }

    private static final String KEY = "env";

    public void setEnv(Context context,Env newEnv){
        // If the value is unchanged, nothing is written and the process keeps running.
        if(env == newEnv)
            return;

        SharedPreferences prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);

        // commit changes
        prefs.edit().clear().putString(KEY, newEnv.name()).commit();

        Throwable throwable = new Throwable("EnvironmentCompat will kill the process for applying the new environment.");
        throwable.fillInStackTrace();
        throwable.printStackTrace();

        int pid = android.os.Process.myPid();
        android.os.Process.killProcess(pid);
    }

    public Env getCurrentEnv(){
        return env;
    }

}
