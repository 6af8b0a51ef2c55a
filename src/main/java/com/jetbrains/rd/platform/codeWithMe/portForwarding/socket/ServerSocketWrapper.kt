/*
 * Listens on a local TCP port for one RdForwardedPort and bridges each accepted client socket to
 * an RdConnection model object. start binds the socket, falling back to an OS-chosen port under
 * REASSIGN_WHEN_BUSY, and runs the accept loop on a daemon thread; changeListeningSocket swaps in
 * a socket on another port. For each client, monitorOneConnection wires the signals: bytes
 * arriving on toServerSocket are written to the client, bytes read from the client are fired on
 * toDestinationSocket, and half-close signals shut down the matching socket direction. Each
 * connection has a nested lifetime whose termination closes the client socket and removes it from
 * rdPort.connections. Ending the outer lifetime closes the server socket, which stops the accept
 * loop.
 */
package com.jetbrains.rd.platform.codeWithMe.portForwarding.socket

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.remoteDev.tracing.RDCT
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.DebugTrafficInfo
import com.jetbrains.codeWithMe.model.PortStrategy
import com.jetbrains.codeWithMe.model.RdConnection
import com.jetbrains.codeWithMe.model.RdForwardedPort
import com.jetbrains.codeWithMe.model.RdPortState
import com.jetbrains.codeWithMe.model.RdSocketAddress
import com.jetbrains.codeWithMe.model.SocketState
import com.jetbrains.rd.platform.codeWithMe.portForwarding.utils.readable
import com.jetbrains.rd.platform.codeWithMe.portForwarding.utils.setScheduler
import com.jetbrains.rd.platform.codeWithMe.portForwarding.utils.toRdSocketAddress
import com.jetbrains.rd.platform.codeWithMe.portForwarding.utils.toSocketAddress
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.valueOrThrow
import com.jetbrains.rd.util.threading.SingleThreadScheduler
import io.opentelemetry.api.metrics.Meter
import java.io.IOException
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.UUID
import kotlin.concurrent.thread

/**
 * Holds one listening ServerSocket and its accept thread at a time. The lifetime bounds both of
 * them and is the parent of every per-connection lifetime. rdPort is read for its port number,
 * strategy and desired address, and written through rdPortState and connections.
 */
class ServerSocketWrapper(
  private val lifetime: Lifetime,
  val rdPort: RdForwardedPort,
  uniqueId: String
) {
  /**
   * Keeps the first seven characters of uniqueId, or all of it if shorter, and appends them to the
   * counter names so each wrapper reports separate metrics.
   */
  private val name: String = uniqueId.take(7)

  private val meter: Meter = TelemetryManager.getMeter(RDCT)

  /**
   * Counts bytes read from the accepted client and fired toward the destination by the reading
   * thread in monitorOneConnection.
   */
  private val sentBytesCounter = meter
    .counterBuilder(decrypt(-1988200830 - 54084, -1988200830 - 49192, 27447147750142L.toInt()) + name)
    .setUnit(decrypt(-1988200830 - 54089, 1988200830 + 59860, 27447147750142L.toInt())).build()

  /**
   * Counts bytes delivered on toServerSocket, added just before they are written to the client
   * socket, so a write that then fails is still counted.
   */
  private val receivedBytesCounter = meter
    .counterBuilder(decrypt(-1988200830 - 54090, -1988200830 - 44003, 27447147750142L.toInt()) + name)
    .setUnit(decrypt(-1988200830 - 54087, 1988200830 + 44651, 27447147750142L.toInt())).build()

  /**
   * The Registry is read on every access, so a change applies to sockets created afterward. A
   * value of zero or less leaves soTimeout unset and accept blocks; a positive value makes accept
   * time out periodically so the loop can re-check lifetime.isAlive.
   */
  private val acceptTimeout: Int
    get() = Registry.intValue(decrypt(-83753730 + 15141, -83753730 + 23965, 105935284601319L.toInt()))

  /**
   * Becomes the read timeout of each client socket. A timed-out read ends that connection's
   * reading loop instead of being retried.
   */
  private val clientConnectionTimeout: Int
    get() = Registry.intValue(decrypt(-682612560 + 1224, -682612560 - 2191, 17952280702131L.toInt()))

  init {
    // Closing the server socket makes a blocked accept throw SocketException, which breaks the
    // accept loop. If start never ran, the serverSocket getter throws through error(); the
    // Throwable handler catches this and logs a warning.
    lifetime.onTermination {
      val seed = 64287477295610L.toInt()
      try {
        logger.takeIf { it.isDebugEnabled }?.debug(decrypt(406841280 - 49053, 406841280 - 38634, seed))
        if (!serverSocket.isClosed) {
          serverSocket.close()
        }
      } catch (t: Throwable) {
        logger.warn(t)
      }
    }
  }

  /**
   * Stays null until start assigns it. The getter below turns any earlier read into an
   * IllegalStateException instead of returning null.
   */
  private var _serverSocket: ServerSocket? = null
  private val serverSocket get() = _serverSocket ?: error(decrypt(1764595410 - 22473, -1764595410 + 13775, 4833602797251L.toInt()))
  /**
   * Replaced together with _serverSocket, so the thread always belongs to the current socket.
   */
  private var _trafficThread: Thread? = null
  private val trafficThread get() = _trafficThread ?: error(decrypt(1184741730 + 17227, -1184741730 - 783, 129064951987556L.toInt()))

  /**
   * Bind server socket at the given port and set message listener for it.
   */
  fun start() {
    val seed = 133542126320705L.toInt()
    // Binding must come first: it sets rdPortState, and createListeningThread reads that state
    // through valueOrThrow to build the thread name.
    _serverSocket = createListeningSocket()
    _trafficThread = createListeningThread(serverSocket)

    logger.info(decrypt(-1291825920 - 3959, 1291825920 - 10879, seed) + rdPort.rdPortState.valueOrThrow.readable() +
                decrypt(-1291825920 - 3954, 1291825920 - 6920, seed) + rdPort.portNumber)
    // The thread was created unstarted, so it runs only after both backing fields are assigned.
    trafficThread.start()
  }

  /**
   * The new socket is bound before the old one is closed, so if the new port is busy the
   * IOException propagates and the old socket and thread remain in place. Unlike
   * createListeningSocket, portStrategy is not consulted here.
   */
  fun changeListeningSocket(newPort: Int) {
    val serverSocket = createNewSocket(newPort)
    val thread = createListeningThread(serverSocket)
    // Closing the old socket makes its accept throw SocketException, which ends the old thread's
    // loop.
    this.serverSocket.close()

    this._serverSocket = serverSocket
    this._trafficThread = thread

    // The state update runs later on the UI thread; ModalityState.any() lets it run even while a
    // modal dialog is shown. It reads this.serverSocket only when it runs, so it reports whichever
    // socket is current at that moment.
    application.invokeLater({
      rdPort.rdPortState.set(
        RdPortState(SocketState.LISTENING,
                    (this.serverSocket.localSocketAddress as InetSocketAddress).toRdSocketAddress(), null)
      )
    }, ModalityState.any())

    // This starts after the fields are swapped, so the new thread and the getters refer to the
    // same socket.
    trafficThread.start()
  }

  /**
   * Creates a socket on the host IP of the current rdPortState address, or on a fixed fallback
   * host when no state or address is present.
   */
  private fun createNewSocket(port: Int): ServerSocket {
    val seed = 50040117563012L.toInt()
    val socket = ServerSocket()
    // SO_REUSEADDR only takes effect when set before bind, so this must precede the bind call.
    socket.reuseAddress = true
    if (acceptTimeout > 0) {
      socket.soTimeout = acceptTimeout
    }

    // Only the IP part of the current address is kept; the port comes from the newPort argument.
    val address = rdPort.rdPortState.valueOrNull?.socketAddress?.toSocketAddress()?.address
                  ?: Inet4Address.getByName(decrypt(-546430830 + 44728, -546430830 + 35120, seed))
    // The second argument is the backlog: up to 1000 pending connections can queue before accept
    // picks them up.
    socket.bind(InetSocketAddress(address, port), 1000)

    return socket
  }

  /**
   * Binds to rdPort.desiredSocketAddress, or to a fallback host with rdPort.portNumber, and
   * records the bound address in rdPortState. For example, if port 8080 is busy under
   * REASSIGN_WHEN_BUSY, the socket is bound to port 0 on the same IP and the OS picks a free port
   * such as 51234. rdPortState then reports LISTENING at that IP and port 51234, while
   * rdPort.portNumber stays 8080.
   */
  private fun createListeningSocket(): ServerSocket {
    val seed = 135795312847923L.toInt()
    val portStrategy = rdPort.portStrategy
    val desiredSocketAddress = rdPort.desiredSocketAddress
                               ?: RdSocketAddress(decrypt(1331802270 + 32096, -1331802270 - 31620, seed), rdPort.portNumber)

    val socket = ServerSocket()
    socket.reuseAddress = true

    if (acceptTimeout > 0) {
      socket.soTimeout = acceptTimeout
    }

    try {
      socket.bind(desiredSocketAddress.toSocketAddress(), 1000)
      // The state is set synchronously on the caller's thread here, unlike the UI-thread update in
      // changeListeningSocket.
      rdPort.rdPortState.set(RdPortState(SocketState.LISTENING, desiredSocketAddress, null))

    }
    catch (e: IOException) {
      // The when is used as an expression over the enum, so adding a PortStrategy value requires a
      // new branch here before the code compiles.
      return when (portStrategy) {
        PortStrategy.REASSIGN_WHEN_BUSY -> {
          val address = desiredSocketAddress.toSocketAddress().address
          // Port 0 asks the OS for any free ephemeral port on the same IP.
          socket.bind(InetSocketAddress(address, 0), 1000)

          // The reported address combines the textual IP with the port actually bound, read back
          // from localSocketAddress.
          rdPort.rdPortState.set(
            RdPortState(SocketState.LISTENING,
                        RdSocketAddress(address.hostAddress, (socket.localSocketAddress as InetSocketAddress).port), null)
          )
          socket
        }
        // The unbound socket is closed before the bind error is rethrown to the caller.
        PortStrategy.ERROR_WHEN_BUSY -> throw e.also { socket.close() }
      }
    }

    return socket
  }

  /**
   * Builds the accept loop as an unstarted daemon thread, so it never keeps the JVM alive. Each
   * accepted client is handed to monitorOneConnection on this same thread. That call only wires
   * handlers and defers reading to its own thread, so the loop returns to accept quickly.
   */
  private fun createListeningThread(serverSocket: ServerSocket): Thread {
    val seed = 84985487836884L.toInt()
    return thread(start = false, isDaemon = true,
                  name = decrypt(969918000 + 16606, -969918000 - 30053, seed) + rdPort.rdPortState.valueOrThrow.readable() +
                         decrypt(969918000 + 16596, -969918000 - 34645, seed) + rdPort.portNumber) {
      val threadSeed = 96674065627050L.toInt()
      logger.info(decrypt(-1353166680 - 55892, 1353297750 - 50132, threadSeed) + rdPort.rdPortState.valueOrThrow.readable() +
                  decrypt(-1353166680 - 55854, 1353297750 - 60497, threadSeed) + rdPort.portNumber)

      // Each iteration blocks in accept. A SocketTimeoutException just loops back here, which is
      // how lifetime termination is noticed when no client connects.
      while (lifetime.isAlive) {
        try {
          val clientSocket = serverSocket.accept()
          // The lifetime may have ended while accept was blocked, so a client accepted after that
          // point is closed rather than forwarded.
          if (lifetime.isAlive) {
            logger.takeIf { it.isTraceEnabled }?.trace(
              decrypt(-1353166680 - 55889, -1353166680 - 60902, threadSeed) + clientSocket.port +
              decrypt(-1353166680 - 55854, 1353297750 - 60497, threadSeed) + rdPort.rdPortState.valueOrThrow.readable() +
              decrypt(-1353166680 - 55854, 1353297750 - 60497, threadSeed) + rdPort.portNumber)
            monitorOneConnection(clientSocket)
          }
          else {
            logger.takeIf { it.isTraceEnabled }?.trace(decrypt(-1353166680 - 55890, 1353297750 - 54805, threadSeed))
            clientSocket.close()
          }
        }
        catch (ste: SocketTimeoutException) {
          // it's ok, skip
        }
        catch (e: SocketException) {
          // This is the usual exit when the socket is closed by lifetime termination or by
          // changeListeningSocket.
          logger.warn(decrypt(-1353166680 - 55935, -1353297750 + 49091, threadSeed), e)
          break
        }
        catch (t: Throwable) {
          // Any other failure is logged as an error and also ends the loop, so that listener stops
          // accepting.
          logger.error(t)
          break
        }
      }

      // When the loop ended on an error other than a close, the port would otherwise stay bound,
      // so the socket is closed here.
      try {
        if (!serverSocket.isClosed) {
          serverSocket.close()
        }
      }
      catch (t: Throwable) {
        logger.warn(t)
      }

      logger.info(decrypt(-1353166680 - 55936, -1353166680 - 55884, threadSeed) + rdPort.rdPortState.valueOrThrow.readable() +
                  decrypt(-1353166680 - 55854, 1353297750 - 60497, threadSeed) + rdPort.portNumber)
    }
  }

  /**
   * Wires one accepted client to a new RdConnection. The reading thread is created here but
   * started only when connection.ready fires. The connection is added to rdPort.connections last,
   * after every handler is in place. The random uuid serves both as the connection id and as the
   * tag in every log line for this client.
   */
  private fun monitorOneConnection(clientSocket: Socket) {
    val seed = 4245021079319L.toInt()
    val portNumber = rdPort.portNumber
    val uuid = UUID.randomUUID().toString()

    logger.takeIf { it.isDebugEnabled }?.let {
      it.debug(decrypt(1593417990 - 10816, -1593417990 + 9239, seed) + clientSocket.port +
               decrypt(1593417990 - 10815, -1593417990 + 25790, seed) + rdPort.rdPortState.valueOrThrow.readable() +
               decrypt(1593417990 - 10815, -1593417990 + 25790, seed) + portNumber +
               decrypt(1593417990 - 10822, -1593417990 + 22280, seed) + uuid)
    }

    // This must be set before the reading thread starts, or its first read would block without a
    // limit.
    if (clientConnectionTimeout > 0) {
      clientSocket.soTimeout = clientConnectionTimeout
    }

    // The nested lifetime ends on a failed write, on both directions being shut down, or when the
    // outer lifetime ends. Every advise below is bound to it, so all handlers detach together.
    val connectionLifetimeDef = lifetime.createNested()
    val connectionLifetime = connectionLifetimeDef.lifetime

    // This scheduler dies with the connection lifetime and is passed to the connection through
    // setScheduler.
    val serializationScheduler = SingleThreadScheduler(connectionLifetime, decrypt(1593417990 - 10821, -1593417990 + 12079, seed) + portNumber)

    val connection = RdConnection(uuid, clientSocket.port)
      .apply { setScheduler(serializationScheduler) }

    // Each payload from the remote side is written to the client in full. An IOException means the
    // client is gone, so the whole connection lifetime is ended instead of dropping just this
    // payload.
    connection.toServerSocket.advise(connectionLifetime) { info ->
      val trafficSeed = 81279549232140L.toInt()
      logger.takeIf { it.isTraceEnabled }?.trace(
        decrypt(1588044120 + 62586, -1588175190 + 49551, trafficSeed) + info.counter +
        decrypt(1588044120 + 62585, 1588175190 - 45149, trafficSeed) + info.bytes.size +
        decrypt(1588044120 + 62591, -1588175190 + 56680, trafficSeed) + uuid)

      try {
        receivedBytesCounter.add(info.bytes.size.toLong())
        clientSocket.getOutputStream().write(info.bytes)
      }
      catch (e: IOException) {
        logger.warn(decrypt(1588044120 + 62584, -1588175190 + 59240, trafficSeed) + uuid)
        connectionLifetimeDef.terminate()
      }
    }

    // The destination stopped sending, so the output to the client is shut down and the client
    // reads end of stream. When the client's input side is already shut down or the socket is
    // closed, both directions are finished and the connection is terminated. A failure here is
    // only logged, without terminating.
    connection.destinationSocketInputShutdown.advise(connectionLifetime) {
      val shutdownSeed = 128036624382018L.toInt()
      try {
        logger.takeIf { it.isDebugEnabled }?.debug(
          decrypt(-645650820 - 11484, 645650820 + 19569, shutdownSeed) + portNumber +
          decrypt(-645650820 - 11491, 645650820 + 30424, shutdownSeed) + uuid)
        clientSocket.shutdownOutput()

        if (clientSocket.isInputShutdown || clientSocket.isClosed) {
          logger.takeIf { it.isDebugEnabled }?.debug(
            decrypt(-645650820 - 11481, -645650820 - 11432, shutdownSeed) + portNumber +
            decrypt(-645650820 - 11491, 645650820 + 30424, shutdownSeed) + uuid)
          connectionLifetimeDef.terminate()
        }
      }
      catch (t: Throwable) {
        logger.warn(decrypt(-645650820 - 11482, 645650820 + 25582, shutdownSeed) + portNumber +
                    decrypt(-645650820 - 11491, 645650820 + 30424, shutdownSeed) + uuid, t)
      }
    }

    // This mirrors the handler above: the destination stopped reading, so input from the client is
    // shut down. The connection ends once output is also shut down or the socket is closed.
    connection.destinationSocketOutputShutdown.advise(connectionLifetime) {
      val shutdownSeed = 20605431066203L.toInt()
      try {
        logger.takeIf { it.isDebugEnabled }?.debug(
          decrypt(-1822004070 + 802, 1822004070 + 14823, shutdownSeed) + portNumber +
          decrypt(-1822004070 + 742, 1822004070 + 13023, shutdownSeed) + uuid)
        clientSocket.shutdownInput()

        if (clientSocket.isOutputShutdown || clientSocket.isClosed) {
          logger.takeIf { it.isDebugEnabled }?.debug(
            decrypt(-1822004070 + 803, 1822004070 - 534, shutdownSeed) + portNumber +
            decrypt(-1822004070 + 742, 1822004070 + 13023, shutdownSeed) + uuid)
          connectionLifetimeDef.terminate()
        }
      }
      catch (t: Throwable) {
        logger.warn(decrypt(-1822004070 + 804, -1822004070 - 16097, shutdownSeed) + portNumber +
                    decrypt(-1822004070 + 742, 1822004070 + 13023, shutdownSeed) + uuid, t)
      }
    }

    // This runs once per connection, however it ends. The socket is closed if still open, and
    // removal from rdPort.connections is posted to the UI thread with the default modality.
    connectionLifetime.onTermination {
      val disposeSeed = 12596752816293L.toInt()
      try {
        logger.takeIf { it.isDebugEnabled }?.debug(
          decrypt(-386263290 + 16955, 386263290 + 1621, disposeSeed) + clientSocket.port +
          decrypt(-386263290 + 17007, 386263290 + 784, disposeSeed) + rdPort.rdPortState.valueOrThrow.readable() +
          decrypt(-386263290 + 17007, 386263290 + 784, disposeSeed) + portNumber +
          decrypt(-386263290 + 17016, 386263290 + 1985, disposeSeed) + uuid)
        logger.debug(decrypt(-386263290 + 16968, 386263290 - 3140, disposeSeed) + uuid)
        if (!clientSocket.isClosed) {
          logger.takeIf { it.isTraceEnabled }?.trace(decrypt(-386263290 + 16969, -386263290 + 9675, disposeSeed) + uuid)
          clientSocket.close()
        }
      }
      catch (t: Throwable) {
        logger.error(t)
      }

      application.invokeLater { rdPort.connections.remove(connection) }
    }

    val threadName = decrypt(1593417990 - 10820, 1593417990 - 20236, seed) + uuid
    // Reads the client in chunks and fires each one toward the destination. For example, a read of
    // 1500 bytes is copied into a 1500-byte array and sent with the current packetCounter, which
    // then increases by one. Any end of reading leaves the loop and signals that the client's
    // input is done.
    val listeningThread = thread(start = false, isDaemon = true, name = threadName) {
      val threadSeed = 131630765514417L.toInt()
      logger.debug(decrypt(-1392094470 - 62370, -1392094470 - 65524, threadSeed) + threadName +
                   decrypt(-1392094470 - 62369, 1392225540 - 48009, threadSeed))
      // The counter starts at 0 and counts only chunks that were actually fired, never timeouts or
      // ends of stream.
      var packetCounter = 0
      while (connectionLifetime.isAlive) {
        try {
          logger.trace(decrypt(-1392094470 - 62364, -1392225540 + 54643, threadSeed) + uuid)
          val buffer = ByteArray(4096)
          // A blocking read into a non-empty buffer returns at least one byte, or -1 at end of
          // stream.
          val read = clientSocket.getInputStream().read(buffer)

          when {
            read == -1 -> {
              logger.takeIf { it.isDebugEnabled }?.debug(decrypt(-1392094470 - 62363, 1392225540 - 64699, threadSeed) + uuid)
              break
            }

            // For a blocking stream a zero-byte read is not expected, so it is logged as an error
            // and the loop ends.
            read == 0 -> {
              logger.error(decrypt(-1392094470 - 62366, 1392225540 - 44652, threadSeed) + uuid)
              break
            }

            else -> {
              // The copy trims the 4096-byte buffer to exactly the bytes read.
              val bytes = buffer.copyOf(read)
              sentBytesCounter.add(bytes.size.toLong())
              logger.takeIf { it.isTraceEnabled }?.trace(
                decrypt(-1392094470 - 62365, -1392225540 + 62788, threadSeed) + packetCounter +
                decrypt(-1392094470 - 62392, 1392225540 - 62075, threadSeed) + bytes.size +
                decrypt(-1392094470 - 62352, 1392225540 - 46677, threadSeed) + uuid)
              connection.toDestinationSocket.fire(DebugTrafficInfo(packetCounter, bytes))
              packetCounter++
            }
          }
        }
        catch (e: SocketTimeoutException) {
          logger.takeIf { it.isDebugEnabled }?.debug(
            decrypt(-1392094470 - 62391, 1392225540 - 53178, threadSeed) + clientSocket.soTimeout +
            decrypt(-1392094470 - 62394, -1392094470 - 62478, threadSeed) + uuid)
          // A read timeout ends reading for this connection and is not retried.
          break
        }
        catch (e: IOException) {
          logger.warn(decrypt(-1392094470 - 62388, -1392225540 + 57830, threadSeed) + e.javaClass +
                      decrypt(-1392094470 - 62387, 1392094470 + 57258, threadSeed) +
                      (e.message ?: decrypt(-1392094470 - 62393, -1392225540 + 50658, threadSeed)) +
                      decrypt(-1392094470 - 62390, -1392225540 + 46408, threadSeed) + uuid)
          break
        }
        catch (t: Throwable) {
          logger.error(decrypt(-1392094470 - 62389, 1392094470 + 55120, threadSeed) + uuid, t)
          break
        }
      }

      logger.takeIf { it.isDebugEnabled }?.debug(decrypt(-1392094470 - 62384, 1392225540 - 65155, threadSeed) + uuid)

      // This always fires after the loop, however it ended, so the other side learns that no more
      // data will come from the client.
      connection.acceptedConnectionSocketInputShutdown.fire(Unit)

      // A closed socket also cannot accept writes, so the output-shutdown signal is sent as well.
      if (clientSocket.isClosed) {
        logger.takeIf { it.isDebugEnabled }?.debug(decrypt(-1392094470 - 62383, 1392225540 - 62150, threadSeed) + uuid)
        connection.acceptedConnectionSocketOutputShutdown.fire(Unit)
      }

      logger.debug(decrypt(-1392094470 - 62386, -1392094470 - 58099, threadSeed) + threadName +
                   decrypt(-1392094470 - 62385, 1392094470 + 58201, threadSeed))
    }

    // Reading starts only once the connection reports ready, so no toDestinationSocket data is
    // fired before that point.
    connection.ready.advise(connectionLifetime) {
      val readySeed = 108304620261870L.toInt()
      logger.takeIf { it.isDebugEnabled }?.debug(decrypt(-1570087530 + 62075, -1570087530 + 44197, readySeed) + uuid)
      listeningThread.start()
    }

    logger.takeIf { it.isDebugEnabled }?.debug(
      decrypt(1593417990 - 10819, -1593417990 + 9224, seed) + clientSocket.port +
      decrypt(1593417990 - 10815, -1593417990 + 25790, seed) + rdPort.rdPortState.valueOrThrow.readable() +
      decrypt(1593417990 - 10815, -1593417990 + 25790, seed) + portNumber +
      decrypt(1593417990 - 10810, -1593417990 + 32783, seed) + uuid)

    // The connection becomes visible in rdPort.connections on the UI thread; ModalityState.any()
    // lets this run even while a modal dialog is shown.
    application.invokeLater({ rdPort.connections.add(connection) }, ModalityState.any())
  }

  companion object {
    // Encoded string table, unpacked from length-prefixed segments
    private val encryptedStrings: Array<String?> = loadEncryptedStrings()
    /**
     * Lazily filled cache, one slot per table entry, so each entry is decoded at most once.
     */
    private val decryptedStrings = arrayOfNulls<String>(67)

    /**
     * One logger is shared by all instances and all of their threads.
     */
    val logger: Logger = Logger.getInstance(ServerSocketWrapper::class.java)

    /**
     * Unpacks length-prefixed segments into table slots in order. Each segment's characters are
     * XORed with xorKey combined with a mask that repeats every seven positions. The character
     * right after a segment gives the next segment's length. When a block's data runs out, a
     * second block with its own starting length and key is processed once, and then the loop
     * stops. Every result is interned.
     */
    private fun loadEncryptedStrings(): Array<String?> {
      val table = arrayOfNulls<String>(67)
      var count = 0
      var data = ""
      var segmentLength = 8
      var offset = -1
      var xorKey = 16
      var lastBlock = false
      while (true) {
        // The loop ends as soon as the current block's data is empty.
        if (data.isEmpty()) break
        offset++
        val chars = data.substring(offset, offset + segmentLength).toCharArray()
        for (j in chars.indices) {
          val mask = when (j % 7) {
            0 -> 57
            1 -> 95
            2 -> 112
            3 -> 62
            4 -> 39
            5 -> 104
            else -> 121
          }
          chars[j] = (chars[j].code xor (xorKey xor mask)).toChar()
        }
        table[count++] = String(chars).intern()
        offset += segmentLength
        if (offset < data.length) {
          // The character's code itself is the length of the next segment; the next iteration's
          // offset++ skips over this length character.
          segmentLength = data[offset].code
          continue
        }
        if (lastBlock) break
        // second block uses its own first segment length and key
        data = ""
        segmentLength = 23
        offset = -1
        xorKey = 82
        lastBlock = true
      }
      return table
    }

    // Decodes an entry of the string table once and caches the result
    private fun decrypt(indexKey: Int, cipherKey: Int, seed: Int): String {
      val index = (indexKey xor seed xor 0x41c3) and 0xffff
      // A cached result returns at once, so repeated log and name calls decode only once.
      decryptedStrings[index]?.let { return it }
      val chars = encryptedStrings[index]?.toCharArray() ?: return ""
      // Only the low 8 bits of the first character are used, so this table maps each value 0..255
      // to a shift.
      val shift = when (chars[0].code and 0xff) {
        0 -> 64
        1 -> 33
        2 -> 198
        3 -> 95
        4 -> 167
        5 -> 4
        6 -> 164
        7 -> 63
        8 -> 34
        9 -> 58
        10 -> 178
        11 -> 183
        12 -> 185
        13 -> 134
        14 -> 228
        15 -> 209
        16 -> 232
        17 -> 55
        18 -> 132
        19 -> 17
        20 -> 123
        21 -> 32
        22 -> 31
        23 -> 57
        24 -> 0
        25 -> 37
        26 -> 147
        27 -> 49
        28 -> 23
        29 -> 211
        30 -> 171
        31 -> 45
        32 -> 50
        33 -> 230
        34 -> 157
        35 -> 15
        36 -> 103
        37 -> 27
        38 -> 52
        39 -> 242
        40 -> 70
        41 -> 137
        42 -> 197
        43 -> 186
        44 -> 173
        45 -> 11
        46 -> 163
        47 -> 169
        48 -> 208
        49 -> 82
        50 -> 227
        51 -> 85
        52 -> 193
        53 -> 9
        54 -> 116
        55 -> 88
        56 -> 151
        57 -> 36
        58 -> 89
        59 -> 142
        60 -> 203
        61 -> 120
        62 -> 238
        63 -> 113
        64 -> 104
        65 -> 44
        66 -> 154
        67 -> 102
        68 -> 107
        69 -> 3
        70 -> 26
        71 -> 247
        72 -> 128
        73 -> 40
        74 -> 43
        75 -> 190
        76 -> 111
        77 -> 138
        78 -> 220
        79 -> 205
        80 -> 18
        81 -> 153
        82 -> 46
        83 -> 8
        84 -> 241
        85 -> 243
        86 -> 204
        87 -> 126
        88 -> 246
        89 -> 207
        90 -> 182
        91 -> 65
        92 -> 255
        93 -> 222
        94 -> 99
        95 -> 165
        96 -> 248
        97 -> 160
        98 -> 216
        99 -> 14
        100 -> 109
        101 -> 250
        102 -> 177
        103 -> 252
        104 -> 86
        105 -> 229
        106 -> 156
        107 -> 191
        108 -> 196
        109 -> 42
        110 -> 158
        111 -> 73
        112 -> 7
        113 -> 219
        114 -> 22
        115 -> 78
        116 -> 53
        117 -> 202
        118 -> 117
        119 -> 234
        120 -> 213
        121 -> 168
        122 -> 189
        123 -> 81
        124 -> 38
        125 -> 91
        126 -> 195
        127 -> 254
        128 -> 21
        129 -> 66
        130 -> 224
        131 -> 62
        132 -> 136
        133 -> 249
        134 -> 149
        135 -> 75
        136 -> 150
        137 -> 97
        138 -> 206
        139 -> 69
        140 -> 39
        141 -> 212
        142 -> 240
        143 -> 125
        144 -> 174
        145 -> 77
        146 -> 29
        147 -> 226
        148 -> 210
        149 -> 172
        150 -> 2
        151 -> 127
        152 -> 79
        153 -> 1
        154 -> 221
        155 -> 101
        156 -> 92
        157 -> 56
        158 -> 223
        159 -> 200
        160 -> 145
        161 -> 217
        162 -> 76
        163 -> 48
        164 -> 162
        165 -> 98
        166 -> 121
        167 -> 5
        168 -> 179
        169 -> 19
        170 -> 184
        171 -> 236
        172 -> 124
        173 -> 51
        174 -> 94
        175 -> 180
        176 -> 143
        177 -> 47
        178 -> 13
        179 -> 188
        180 -> 129
        181 -> 90
        182 -> 199
        183 -> 96
        184 -> 194
        185 -> 112
        186 -> 187
        187 -> 244
        188 -> 235
        189 -> 245
        190 -> 159
        191 -> 67
        192 -> 166
        193 -> 214
        194 -> 139
        195 -> 141
        196 -> 6
        197 -> 105
        198 -> 100
        199 -> 253
        200 -> 170
        201 -> 148
        202 -> 110
        203 -> 72
        204 -> 106
        205 -> 122
        206 -> 30
        207 -> 130
        208 -> 119
        209 -> 25
        210 -> 114
        211 -> 251
        212 -> 133
        213 -> 239
        214 -> 59
        215 -> 181
        216 -> 231
        217 -> 80
        218 -> 68
        219 -> 60
        220 -> 93
        221 -> 146
        222 -> 218
        223 -> 84
        224 -> 71
        225 -> 24
        226 -> 20
        227 -> 135
        228 -> 41
        229 -> 115
        230 -> 54
        231 -> 61
        232 -> 12
        233 -> 176
        234 -> 144
        235 -> 10
        236 -> 225
        237 -> 152
        238 -> 28
        239 -> 140
        240 -> 155
        241 -> 161
        242 -> 83
        243 -> 74
        244 -> 175
        245 -> 192
        246 -> 118
        247 -> 233
        248 -> 215
        249 -> 16
        250 -> 131
        251 -> 237
        252 -> 35
        253 -> 108
        254 -> 201
        else -> 87
      }
      val mixed = cipherKey xor seed
      var evenKey = (mixed and 0xff) - shift
      // This wraps the subtraction into 0..255; for example a low byte of 10 with a shift of 40
      // gives -30, stored as 226.
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // The key is rotated right by 3 within 8 bits, then XORed with the decoded character.
          // For example, a key of 1 becomes 32 before the XOR, and the final mask keeps the result
          // in 0..255.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      val result = String(chars).intern()
      // Races between threads are harmless here: each computes the same interned string for the
      // same slot.
      decryptedStrings[index] = result
      return result
    }
  }
}
