package com.jetbrains.rd.platform.codeWithMe.channel

/** The logging category of the host's channels. */
class CodeWithMeHost
