/*
 * Stand-in for the WMA (JSR-120) API, which no registry serves: only the members the game calls.
 * The phone's Connector refuses sms://, so nothing implements it at run time.
 */
package javax.wireless.messaging;

public interface Message {
}
