/*
 * Holds one constant: the maps-receive permission name string.
 */
package com.dalmeria.inevent;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "nacao.seara.convencao.permission.MAPS_RECEIVE";
    }
}
