package org.solmerex.yakboodae;

/**
 * Empty base class; MedardMapSource extends it but gets no members from it.
 */
public class AbstractMapMgr {
}
