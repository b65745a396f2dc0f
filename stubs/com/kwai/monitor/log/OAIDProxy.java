package com.kwai.monitor.log;

/** Stand-in for the Kuaishou SDK's OAID source, which the game hands in. */
public interface OAIDProxy {

    String getOAID();
}
