/*
 * An empty event whose type alone requests the current location.
 */
package com.torrotix.event;

public class RequestLocationEventType 
{

}
