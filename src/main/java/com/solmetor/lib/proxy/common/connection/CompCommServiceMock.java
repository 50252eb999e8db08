/*
 * Implements ICommService by answering some outgoing messages itself. sendMessage reads the Macro
 * item; for macros 0x7c and 0x7d it parses Content as JSON, fetches a JSON reply over HTTP through
 * queryEbs, queryTpms or queryTemp, adds the request's Ctx and publishes the result as a Comm
 * GatsMsg Received_IND app event. Other macros are forwarded to the component registered as
 * CommSrvFleetDev_MockDummy. trigger marks the server connection as up once the runtime reports
 * ComponentsLoaded, and the constructor fixes mUseStagingTccUrl, which chooses between two URL
 * sets and an extra reply wrapping.
 */
package com.solmetor.lib.proxy.common.connection;

import android.content.Context;

import com.torlerel.android.comp.comm.ICommService;
import com.torlerel.android.comp.comm.InvalidMessageFormatException;
import com.torlerel.android.comp.comm.InvalidUriException;
import com.torlerel.android.comp.comm.RecoverableException;
import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Runtime;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataArray;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.msg.ETFMessage;
import com.solmetor.app.android.core.AssetIdSupplier;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A "Comm" implementation that receives the messages and asks the server about the data,
 * instead of using GATS messages.
 */
public class CompCommServiceMock extends Component implements ICommService
{
  private static final String TAG = "CommMock";

  /**
   * Host and port for the /testdata endpoints, used only when mUseStagingTccUrl is false.
   */
  private static final String MOCK_SERVER_HOST = "10.0.2.2:8080";
  private boolean mUseStagingTccUrl = false;

  public CompCommServiceMock(String name, Context context) {
    super(name);
    String deviceId = AssetIdSupplier.getBestAssetId(context);
    // The flag is set only here, by an exact match on one asset ID; a null asset ID would make
    // equals throw.
    mUseStagingTccUrl = deviceId.equals("android!44-6D-6C-4E-1D-EF");
  }

  @Override
  public void onTimer(int i)
  {}

  @Override
  public void trigger(ETFMessage msg) {
    // The cast assumes every triggered message carries an AppEvent payload; any other payload
    // raises ClassCastException.
    AppEvent appEvent = (AppEvent) msg.getPayload();
    if (appEvent.mService.equals("Runtime")
            && appEvent.mElement.equals("Indication")
            && appEvent.mEvent.equals("ComponentsLoaded")
            ) {
      // Only the Runtime/Indication/ComponentsLoaded event marks the connection as up; every other
      // event is ignored.
      updateConnectionState(true);
    }
  }

  private void updateConnectionState(boolean connected)
  {
    IDataMgr dataMgr = (IDataMgr) Runtime.getComponent("DataMgr");
    // If no DataMgr is registered, the update is skipped silently; otherwise int_ServerConnection
    // becomes 1 for connected and 0 otherwise.
    if (dataMgr != null) {
      dataMgr.setSignal("int_ServerConnection", new FvDataLong("int_ServerConnection", connected ? 1 : 0), null);
    }
  }

  @Override
  public IFvData sendMessage(String msgTarget, IFvData messageData)
          throws InvalidUriException, InvalidMessageFormatException, RecoverableException {

    // Every exception, including JSON and HTTP failures, is logged and swallowed, so the method
    // returns null instead of throwing its declared exceptions.
    try {
      FvDataList payl = (FvDataList) messageData;
      Trace.i(TAG, "messageData: " + messageData);

      // Content stays empty when the item is absent; on the 0x7c/0x7d path an empty string then
      // fails JSON parsing and ends in the catch.
      String content = "";
      if (payl.getItem("Content", FvDataArray.class) != null) {
        content = new String((payl.getItem("Content", FvDataArray.class)).mValue, "UTF-8");
      }
      Trace.i(TAG, "content:" + content);

      // A missing Macro item makes this dereference throw, which the outer catch turns into a null
      // result.
      long macro = payl.getItem("Macro", FvDataLong.class).mValue;

      // Replies to these two macros are published as events, and sendMessage itself returns null
      // for them.
      if (macro == 0x7c || macro == 0x7d) {
        JSONObject json = new JSONObject(content);
        String reqId = json.getString("ReqId");

        // With mUseStagingTccUrl set, every 0x7c/0x7d request runs the EBS query whatever its
        // ReqId, and the TPMS and TEMP checks below can still publish a second event.
        if ("EBS".equals(reqId) || mUseStagingTccUrl) {
          String payload = queryEbs();
          JSONObject postObj = new JSONObject(payload);

          // Wraps the fetched object as {ReqId, R:[{Id, D}]}; for example, ReqId "EBS" gives Id
          // "ReqEBS" with the fetched data under D.
          if (mUseStagingTccUrl) {
            JSONObject dataObj = new JSONObject();
            dataObj.put("Id", "Req" + reqId);
            dataObj.put("D", postObj);

            JSONArray responseArray = new JSONArray();
            responseArray.put(dataObj);

            postObj = new JSONObject();
            postObj.put("ReqId", reqId);
            postObj.put("R", responseArray);
          }

          // getString throws JSONException if the request has no Ctx, which ends in the catch
          // before any event is published.
          postObj.put("Ctx", json.getString("Ctx"));
          // The event carries MessageType 1, the request's own macro, OrderId 1 and the reply JSON
          // as UTF-8 bytes under Binary.
          sendPublicAppEventMessage("Comm", "GatsMsg", "Received_IND", new FvDataList.Builder("List").
                  insertLong("MessageType", 1).
                  insertLong("Macro", macro).
                  insertLong("OrderId", 1).
                  insertArray("Binary", postObj.toString().getBytes("UTF-8")).
                  toFvList());
        }

        if ("TPMS".equals(reqId)) {
          String payload = queryTpms();
          JSONObject postObj = new JSONObject(payload);
          postObj.put("Ctx", json.getString("Ctx"));
          // Unlike the EBS reply, this one always reports macro 0x7d, even for a 0x7c request.
          sendPublicAppEventMessage("Comm", "GatsMsg", "Received_IND", new FvDataList.Builder("List").
                  insertLong("MessageType", 1).
                  insertLong("Macro", 0x7d).
                  insertLong("OrderId", 1).
                  insertArray("Binary", postObj.toString().getBytes("UTF-8")).
                  toFvList());
        }

        if ("TEMP".equals(reqId)) {
          String payload = queryTemp();
          JSONObject postObj = new JSONObject(payload);
          postObj.put("Ctx", json.getString("Ctx"));
          sendPublicAppEventMessage("Comm", "GatsMsg", "Received_IND", new FvDataList.Builder("List").
                  insertLong("MessageType", 1).
                  insertLong("Macro", 0x7d).
                  insertLong("OrderId", 1).
                  insertArray("Binary", postObj.toString().getBytes("UTF-8")).
                  toFvList());
        }

      } else {
        // Forwards the message to that component and returns its result; if the component is not
        // registered, the method returns null.
        final ICommService commService = (ICommService) Runtime.getComponent("CommSrvFleetDev_MockDummy");
        if (commService != null) {
          return commService.sendMessage(msgTarget, messageData);
        }
      }
    } catch (Exception e) {
      Trace.e(TAG, "Exception", e);
    }

    return null;
  }

  /**
   * sendRequest gets no method, so the connection's default GET applies, and the body comes from
   * readResponse. Any failure is logged and rethrown as a new generic Exception that carries
   * neither the original exception nor its message.
   */
  private String queryEbs() throws Exception {
    try {
      URL url;
      if (mUseStagingTccUrl) {
        url = new URL("http://203.0.113.10/tcc/REST/v1/assets/latestData/?portalUserId=4232343&filter=[ASSET_ID]%20=%204274395&fmt=DP");
      } else {
        url = new URL("http://" + MOCK_SERVER_HOST + "/testdata/ebs");
      }
      Trace.d(TAG, "request data from url: " + url);
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();

      try {
        sendRequest(conn, null, null, null);
        return readResponse(conn);
      } finally {
        // disconnect runs in finally, so the connection is released both after a successful read
        // and after a failed one.
        conn.disconnect();
      }
    } catch (Exception e) {
      Trace.e(TAG, "deviceGet failed. " + e.getMessage());
      throw new Exception("deviceGet failed");
    }
  }

  /**
   * Follows the same flow as queryEbs with a TPMS endpoint; in staging mode it uses the same URL
   * as queryTemp.
   */
  private String queryTpms() throws Exception {
    try {
      URL url;
      if (mUseStagingTccUrl) {
        url = new URL("http://203.0.113.10/tcc/REST/v1/assets/latestData/?portalUserId=4232343&fmt=DP");
      } else {
        url = new URL("http://" + MOCK_SERVER_HOST + "/testdata/tpms");
      }
      Trace.d(TAG, "request data from url: " + url);
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();

      try {
        sendRequest(conn, null, null, null);
        return readResponse(conn);
      } finally {
        conn.disconnect();
      }
    } catch (Exception e) {
      Trace.e(TAG, "deviceGet failed. " + e.getMessage());
      throw new Exception("deviceGet failed");
    }
  }

  private String queryTemp() throws Exception {
    try {
      URL url;
      if (mUseStagingTccUrl) {
        url = new URL("http://203.0.113.10/tcc/REST/v1/assets/latestData/?portalUserId=4232343&fmt=DP");
      } else {
        url = new URL("http://" + MOCK_SERVER_HOST + "/testdata/temperatures");
      }
      Trace.d(TAG, "request data from url: " + url);
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();

      try {
        sendRequest(conn, null, null, null);
        return readResponse(conn);
      } finally {
        conn.disconnect();
      }
    } catch (Exception e) {
      Trace.e(TAG, "deviceGet failed. " + e.getMessage());
      throw new Exception("deviceGet failed");
    }
  }

  /**
   * All three query methods pass null for method, type and content, so only the 5000 ms connect
   * and read timeouts take effect. Exceptions here are only logged, and a failed connection then
   * surfaces in readResponse.
   */
  private void sendRequest(HttpURLConnection conn, String method, String type, byte[] content) {
    try {
      conn.setConnectTimeout(5000);
      conn.setReadTimeout(5000);

      if (type != null) {
        conn.setRequestProperty("Content-Type", type);
      }

      if (method != null) {
        conn.setRequestMethod(method);

        if ("POST".equals(method)) {
          conn.setDoOutput(true);
          if (content != null && content.length > 0) {
            // Fixed-length streaming sends the body without buffering it and requires exactly
            // content.length bytes to be written.
            conn.setFixedLengthStreamingMode(content.length);
            final OutputStream out = conn.getOutputStream();
            out.write(content);
          }
        }
      }
    } catch (Exception e) {
      Trace.e(TAG, "sendRequest failed. " + e.getMessage());
    }
  }

  /**
   * Only HTTP 200 yields a body; any other code, such as 404, becomes an Exception with the
   * message "Received Status Code: 404".
   */
  private String readResponse(HttpURLConnection conn) throws Exception {
    int responseCode = conn.getResponseCode();

    if (responseCode == HttpURLConnection.HTTP_OK) {
      InputStream in = new BufferedInputStream(conn.getInputStream());

      int ch;
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      // Copies the stream one byte at a time until end of stream, then decodes the collected bytes
      // as UTF-8.
      while ((ch = in.read()) != -1) {
        bos.write(ch);
      }

      return new String(bos.toByteArray(), "UTF-8");
    }

    throw new Exception("Received Status Code: " + String.valueOf(responseCode));
  }
}
