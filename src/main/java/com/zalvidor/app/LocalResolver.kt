package com.zalvidor.app

import io.nekohasekai.libbox.LocalDNSTransport

// The DNS transport that the service hands the core: with nothing overridden, the core resolves
// through the system's own resolver.
object LocalResolver : LocalDNSTransport
