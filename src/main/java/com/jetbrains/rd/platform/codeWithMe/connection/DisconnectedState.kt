/*
 * A ConnectionState value with no fields, used like ConnectedState.
 */
package com.jetbrains.rd.platform.codeWithMe.connection

import com.jetbrains.rd.platform.codeWithMe.async.ConnectionState

data object DisconnectedState : ConnectionState
