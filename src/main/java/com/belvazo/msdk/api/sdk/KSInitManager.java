/*
 * Lazily created process-wide holder of one flag recording whether TurboAgent initialisation
 * finished; KSReporter sets it true only after init returns without throwing.
 */
package com.belvazo.msdk.api.sdk;

public class KSInitManager {

    private static KSInitManager instance;
    private boolean isKsInit;

    private KSInitManager() {

    }

    public static KSInitManager getInstance() {
        if (instance == null) {
            synchronized (KSInitManager.class) {
                if (instance == null) {
                    instance = new KSInitManager();
                }
            }
        }
        return instance;
    }

    public void setKSInit(boolean ksInit) {
        isKsInit = ksInit;
    }


    public boolean isKsInit() {
        return isKsInit;
    }
}
