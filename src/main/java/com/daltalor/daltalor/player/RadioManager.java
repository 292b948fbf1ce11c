/*
 * Keeps one process-wide instance that binds to RadioService and forwards playback calls to it.
 * The service reference arrives asynchronously in onServiceConnected after bind. Every forwarding
 * method dereferences it directly, so callers must wait for that connection before playing,
 * stopping or seeking.
 */
package com.daltalor.daltalor.player;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.annotation.NonNull;

import org.greenrobot.eventbus.EventBus;

public class RadioManager {

    /**
     * Static so getService works without an instance; onServiceDisconnected clears only
     * serviceBound, so this keeps the last service.
     */
    private static RadioService service;
    private static RadioManager instance;
    private Context context;
    private boolean serviceBound;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The cast requires the binder returned by RadioService to be its LocalBinder.
            RadioService.LocalBinder localBinder = (RadioService.LocalBinder) iBinder;
            service = localBinder.getService();
            serviceBound = true;

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    //cria um singleton class
    public static RadioManager with(@NonNull Context context){

        // Only the first caller's context is stored; contexts passed in later calls are ignored.
        if (instance == null){
            instance = new RadioManager(context);
        }
        return instance;
    }

    public static RadioService getService(){
        return service;
    }

    public void playOrPause(String ID){
        service.playOrPause(ID);
    }

    public boolean isPlaying(){

        return service.isPlaying();
    }

    private RadioManager(Context context){
        this.context = context;
        serviceBound = false;
    }

    public void bind(){
        Intent intent = new Intent(context, RadioService.class);
        context.bindService
                (
                        intent,
                        serviceConnection,
                        Context.BIND_AUTO_CREATE
                );

        // bindService returns before the connection is made, so on the first bind service is still
        // null and no status is posted; later binds post the current status through EventBus at
        // once.
        if (!(service == null)){
            EventBus.getDefault().post(service.getStatus());
        }
    }

    public void stop(){
        service.stop();
    }

    public long getDuration(){
        return service.getDuration();
    }

    public long getCurrentPosition(){
        return service.getCurrentPosition();
    }

    public void getProgress(){
        service.getProgress();
    }

    public void setProgress(int _position){
        service.setProgress(_position);
    }

    public void unbind(){
        context.unbindService(serviceConnection);
    }
}
