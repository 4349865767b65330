/*
 * Builds the envelope sent to the server. buildRequest turns the message into a builder, lets the
 * subclass place a freshly built ClientInfo in it, and stores the rebuilt bytes together with the
 * URL. ClientInfo combines the package name and OS level with the values of the VectorPrefs
 * FeedVector.
 */
package com.appbrain.internal;

import android.content.Context;
import android.os.Build;

import com.appbrain.envelope.RequestProtos.Request;
import com.appbrain.proto.ClientProtos.ClientInfo;
import com.appbrain.util.AppContext;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLite;

/**
 * Puts a request, with the client info added, into a request envelope.
 */
abstract class RequestWrapper {

  public abstract void addClientInfo(GeneratedMessageLite.Builder request, ClientInfo output);

  Request.Builder buildRequest(MessageLite request, String url) {
    // The message must come from a GeneratedMessageLite, otherwise this cast throws
    // ClassCastException.
    GeneratedMessageLite.Builder builder = (GeneratedMessageLite.Builder) request.toBuilder();
    addClientInfo(builder, createClientInfo());
    return Request.newBuilder().setUrl(url).setPayload(builder.build().toByteString());
  }

  private static ClientInfo createClientInfo() {
    Context context = AppContext.get();
    VectorPrefs.FeedVector vector = (VectorPrefs.FeedVector) VectorPrefs.getInstance().get();
    ClientInfo.Builder info = ClientInfo.newBuilder()
        .setPackageName(context.getPackageName())
        .setOsVersion(Build.VERSION.SDK_INT)
        .setOla(vector.getOla())
        .setAc(vector.getAc())
        .setAc7(vector.getAc7())
        .setAc30(vector.getAc30());
    // Copies the freqs in their order, one entry per value.
    for (int freq : vector.getFreqs()) {
      info.addFreqs(freq);
    }
    return info.build();
  }
}
