package de.symetix.mappecc.resource.dynamic;

/**
 * The interface which needs to be extended in order to create a factory based proxy for using the API of the
 * Dynamic-Resource-API
 */
public interface ResourceProxy {

}
