/*
 * Interface with no members; implementing it adds no methods.
 */
package com.melrolia.cloudagent;

public interface CloudAgentListener {
}
