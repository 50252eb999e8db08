package com.solmetor.app.proxy.standalone.connection;

import android.content.Context;

import com.torlerel.android.comp.comm.ICommService;
import com.torlerel.android.comp.comm.InvalidMessageFormatException;
import com.torlerel.android.comp.comm.InvalidUriException;
import com.torlerel.android.comp.comm.RecoverableException;
import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.msg.ETFMessage;

/**
 * MQTT based implementation of ICommService (currently without function).
 */
public class CompCommServiceMqtt extends Component implements ICommService {

    private static final String TAG = "CommServiceMqtt";

    /**
     * @param id      Component ID chosen by the application developer
     * @param context the android context to interact with
     */
    public CompCommServiceMqtt(String id, Context context) {
        super(id);
    }


    /**
     * Nothing is subscribed or registered here, so no config events are delivered to trigger.
     */
    @Override
    public void onLoad() {
    }


    @Override
    public void onShutdown() {
    }


    @Override
    public void trigger(ETFMessage msg) {
    }


    @Override
    public void onTimer(int timerId) {
    }


    /**
     * Always returns null without sending anything or throwing; callers see neither an error nor a
     * response.
     */
    @Override
    public IFvData sendMessage(String uri, IFvData data) throws InvalidUriException, InvalidMessageFormatException, RecoverableException {
        return null;
    }

}
