/*
 * Empty target for the _links object, so no link data is kept.
 */
package com.prireto.bestbfcli.n.b;

public final class Links {}
