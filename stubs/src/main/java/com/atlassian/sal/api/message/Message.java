/*
 * Stand-in for the host's SAL API: a message key with its arguments.
 */
package com.atlassian.sal.api.message;

import java.io.Serializable;

public interface Message {

    String getKey();

    Serializable[] getArguments();
}
