package org.belrenex.android.service.parser;

/**
 * Template of how does JSON look when converted to POJO. Only the operation code comes back.
 * 
 */
public class ProfileSetResponse extends AbstractResponse {
}
