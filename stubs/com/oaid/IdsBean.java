package com.oaid;

/** Stand-in for the OAID helper's answer. */
public class IdsBean {

    private final String oaid;

    public IdsBean(String oaid) {
        this.oaid = oaid;
    }

    public String getOaid() {
        return oaid;
    }
}
