/*
 * Holds a parsed stream description (mount points, each with transports, servers and their ports,
 * metadata, media format and a status) and turns it into a playable URL. A parser builds it in
 * three kinds of call: a create method starts a pending object, setters fill that object, and a
 * push method appends it to its parent. Setters called before the matching create store nothing.
 * getStreamUrl then walks the built lists with index cursors, trying server, transport and mount
 * point in turn, and caches the result until setStreamFailed asks for the next candidate.
 */
package com.sollavo.v2.triton

import com.google.gson.annotations.SerializedName
import com.sollavo.core.utils.Logger
import java.util.UUID

class TritonStreamModel {
    /**
     * getMountSuffix sets this at the first URL build that finds a non-empty suffix and reuses it
     * for every later URL, even for other transports or mount points; clear does not reset it.
     */
    private var mountSuffix: String? = ""
    private var isSuccessData: Boolean = false
    /**
     * These three fields serve twice: while parsing they hold the object being built, and while
     * generating a URL they hold the candidate the cursors point at.
     */
    private var server: Server? = null
    private var transport: Transport? = null
    private var mountPoint: Mountpoint? = null
    private var mountPoints: ArrayList<Mountpoint> = ArrayList()
    private var stream = Stream()

    /**
     * Cursors into mountPoints, the current mount point's transports and its servers; each points
     * past the element in use, so after mount point 0 is picked, globalMountIndex is 1.
     */
    private var globalServerIndex = 0
    private var globalTransportIndex = 0
    private var globalMountIndex = 0
    private var globalPortIndex = 0

    class Transport {
        var mountSuffix: String? = ""
        @SerializedName("content")
        var transport: String? = ""
    }

    class Server {
        var ip: String = ""
        var port: Port? = null
        @SerializedName("ports")
        var ports: ArrayList<Port> = ArrayList()

        /**
         * Starts a pending port that setPortData fills and pushPort appends to ports.
         */
        fun createPortWithType(portType: String?) {
            port = Port()
            port?.portType = portType
        }

        // Selects the first port, or moves on to the port after the current one
        fun getCorrectPort(): Port? {
            // With no current port the first entry is taken, so ports must not be empty here:
            // ports[0] throws IndexOutOfBoundsException on an empty list.
            if (port == null) {
                port = ports[0]
            } else {
                // The current port is matched by reference, since Port does not override equals.
                // With ports A and B, A becomes B, B becomes null, and the next call starts again
                // at A.
                for ((index, port) in ports.withIndex()) {

                    if (port == this.port) {
                        this.port = if (index + 1 < ports.size) {
                            ports[index + 1]
                        } else {
                            null
                        }
                        break
                    }
                }
            }
            return port
        }

        /**
         * Clearing port after appending makes the next getCorrectPort start from ports[0].
         */
        fun pushPort() {
            port?.let {
                ports.add(it)
            }
            port = null
        }

        fun setPortData(portData: String?) {
            portData?.let { port?.port = it }
        }

        class Port {
            @SerializedName("type")
            var portType: String? = ""

            @SerializedName("content")
            var port: String? = ""
        }

    }

    class Mountpoint {
        val transports: ArrayList<Transport> = ArrayList()
        val metadata: Metadata = Metadata()
        val servers: ArrayList<Server> = ArrayList()
        var mediaFormat: MediaFormat? = null
        var serverStatus: Status? = null


        var metrixTag: String? = ""
        var mount: String? = ""
        var format: String? = ""
        var bitrate: String? = ""
        var sendpageUrl: String? = "0"
        var timeout: String? = "0"
        var authentication: String? = "0"
    }

    /**
     * The last generated URL and whether it still counts as current; getStreamUrl regenerates only
     * while isSuccess is false.
     */
    class Stream {
        var stream = ""
        var isSuccess = false
    }

    class Status {
        @SerializedName("status-code")
        var statusCode: String? = ""
        @SerializedName("status-message")
        var statusMessage: String? = ""
    }

    class MediaFormat(
        var container: String? = "",
        var cuepoints: String? = "",
        var trackScheme: String? = ""
    ) {
        var audio: Audio? = null
    }

    class Audio(
        var index: String? = "0",
        var samplerate: String? = "22050",
        var codec: String? = "mp3",
        var bitrate: String? = "64000",
        var channels: String? = "2"
    )

    private fun concatenateStream(): String? {
        if (mountPoint == null) return null

        var actuallyStream: String? = null
        val server = getServer()
        val port = server?.getCorrectPort()
        if (server == null || port == null) return null

        /**
         * Only a 2xx code builds a URL; anything else, a missing status or a code that is not
         * numeric yields null.
         */
        val statusCode = mountPoint?.serverStatus?.statusCode?.toIntOrNull() ?: return null
        if (statusCode in 200..299) {
            // With a port type the scheme comes from that type; without one the transport's
            // protocol is used, and without a transport there is no URL.
            actuallyStream = port.portType?.let {
                "$it://${server.ip}:${port.port}/${mountPoint?.mount}${getMountSuffix()}" +
                        "?${getApplicationID()}"
            }
            if (actuallyStream == null) {
                actuallyStream = transport?.transport?.let {
                    "$it://${server.ip}:${port.port}/${mountPoint?.mount}" +
                        "${getMountSuffix()}" +
                        "?${getApplicationID()}"
                }
            }
        }
        return actuallyStream
    }

    // Tries the current mount point first, then falls back to the next server, transport and mount point
    private fun generateStream(): String {
        // The first call picks mount point 0 through nextMountPoint, which also picks that
        // mount's first transport and first server.
        if (mountPoint == null) {
            nextMountPoint()
            val stream = concatenateStream()
            if (!stream.isNullOrEmpty()) {
                return stream
            }
        } else {
            // Attempts widen step by step: the same server with its next port, then the next
            // server of this mount point, then the next transport with its first server, then the
            // next mount point; at most four URLs are tried per call.
            var stream: String? = concatenateStream()
            if (!stream.isNullOrEmpty()) {
                return stream
            }
            nextServer()
            if (server != null) {
                stream = concatenateStream()
                if (!stream.isNullOrEmpty()) {
                    return stream
                }
            }
            nextTransport()
            if (transport != null) {
                stream = concatenateStream()
                if (!stream.isNullOrEmpty()) {
                    return stream
                }
            }
            // Once every mount point is used, mountPoint stays null, so later calls take the first
            // branch and keep returning "" until clear.
            nextMountPoint()
            if (mountPoint != null) {
                stream = concatenateStream()
                if (!stream.isNullOrEmpty()) {
                    return stream
                }
            }
        }
        // An empty string means every fallback at this call failed; getStreamUrl still marks it as
        // a success.
        return ""
    }

    /**
     * Generation runs only after setSuccessData(true) and while the cached stream is not marked
     * successful; otherwise the cached value, initially "", comes back unchanged. A caller that
     * finds the URL unplayable calls setStreamFailed so the next call moves on to the next
     * candidate.
     */
    fun getStreamUrl(): String {
        if (!stream.isSuccess && isSuccessData) {
            stream.apply {
                stream = generateStream()
                isSuccess = true
            }
        }
        return stream.stream
    }

    fun getStream() = stream

    fun setStream(stream: Stream) {
        this.stream = stream
    }

    /**
     * A new random UUID on each call, so two URLs for the same server differ in their lsid.
     */
    private fun getApplicationID(): String {
        return "lsid=app:" + UUID.randomUUID().toString()
    }

    /**
     * The transport's own suffix wins over the mount point's shoutcast-v1 suffix. With neither,
     * the result is "" and the lookup runs again on the next call.
     */
    private fun getMountSuffix(): String {
        if (mountSuffix.isNullOrEmpty()) {
            mountSuffix = if (transport?.mountSuffix.isNullOrEmpty()) {
                mountPoint?.metadata?.shoutcastV1?.mountSuffix ?: ""
            } else {
                transport?.mountSuffix
            }
            Logger.logD("MountSuffix is: $mountSuffix")
        }
        return mountSuffix!!
    }

    /**
     * Only the cursors, the mount point list and the success flag are reset; the current mount
     * point, server, transport, suffix and last URL keep their values.
     */
    fun clear() {
        globalServerIndex = 0
        globalTransportIndex = 0
        globalMountIndex = 0
        globalPortIndex = 0
        mountPoints.clear()
        stream.isSuccess = false
    }

    /**
     * Needs a current transport, because getTransport()!! throws NullPointerException when none
     * was created.
     */
    fun pushTransport() {
        mountPoint?.transports?.add(getTransport()!!)
    }

    /**
     * Starts a pending transport; setTransport(String) fills its protocol and pushTransport
     * appends it.
     */
    fun createTransportWithSuffix(mountSuffix: String?) {
        transport = Transport()
        transport?.mountSuffix = mountSuffix
    }

    fun createMediaFormat(
        container: String? = "",
        cuepoints: String? = "",
        trackScheme: String? = ""
    ) {
        mountPoint?.mediaFormat = MediaFormat(container, cuepoints, trackScheme)
    }


    /**
     * Unlike the Audio constructor's own defaults, omitted arguments here are stored as empty
     * strings.
     */
    fun createAudio(
        index: String? = "",
        samplerate: String? = "",
        codec: String? = "",
        bitrate: String? = "",
        channels: String? = ""
    ) {
        mountPoint?.mediaFormat?.audio = Audio(index, samplerate, codec, bitrate, channels)
    }

    fun setTransport(transport: String?) {
        this.transport?.transport = transport
    }

    fun setServerIP(ip: String?) {
        ip?.let {
            getServer()?.ip = it
        }
    }

    fun setPortData(port: String?) {
        if (server != null) {
            server!!.setPortData(port)
        }
    }

    class Metadata {

        @SerializedName("shoutcast-v1")
        var shoutcastV1: MData? = null

        @SerializedName("shoutcast-v2")
        var shoutcastV2: MData? = null

        @SerializedName("sse-sideband")
        var sideBand: MData? = null

        class MData(
            var isEnabled: Boolean = false,
            var mountSuffix: String? = "",
            var streamSuffix: String?,
            var metadataSuffix: String? = ""
        ) {
            /**
             * The mount suffix takes precedence; for example, mountSuffix null and streamSuffix
             * "x" give "x".
             */
            fun getCorrectSuffix(): String {
                return when {
                    !mountSuffix.isNullOrEmpty() -> mountSuffix!!
                    !streamSuffix.isNullOrEmpty() -> streamSuffix!!
                    else -> ""
                }
            }

        }
    }


    fun setServerPort(port: Server.Port) {
        server?.ports?.add(port)
    }

    fun setMount(mount: String?) {
        mountPoint?.mount = mount
    }

    fun setFormat(format: String?) {
        mountPoint?.format = format
    }

    fun setBitrate(bitrate: String?) {
        mountPoint?.bitrate = bitrate
    }

    fun setAuthentication(authentication: String?) {
        mountPoint?.authentication = authentication
    }

    fun setTimeout(timeout: String?) {
        mountPoint?.timeout = timeout
    }

    fun setSendPageUrl(sendPage: String?) {
        mountPoint?.sendpageUrl = sendPage
    }

    fun setSuccessData(isSuccessData: Boolean) {
        this.isSuccessData = isSuccessData
    }

    fun isSuccessData(): Boolean {
        return isSuccessData
    }

    fun setStreamFailed() {
        stream.isSuccess = false
    }

    fun getServer() = server

    fun setServer(server: Server?) {
        this.server = server
    }

    fun getTransport() = transport

    fun setTransport(transport: Transport?) {
        this.transport = transport
    }

    fun getMountPoints() = mountPoints

    fun setMountPoints(mountPoints: ArrayList<Mountpoint>) {
        this.mountPoints = mountPoints
    }

    fun pushMountPoint() {
        mountPoint?.run {
            getMountPoints().add(this)
        }
    }


    fun getMountPoint() = mountPoint

    fun setMountPoint(mountPoint: Mountpoint?) {
        this.mountPoint = mountPoint
    }

    /**
     * Names other than the three metadata keys are ignored, as is every call made while no mount
     * point exists.
     */
    fun setMetadata(metadata: Metadata.MData, name: String) {
        when (name) {
            "shoutcast-v1" -> {
                mountPoint?.metadata?.shoutcastV1 = metadata
            }
            "shoutcast-v2" -> {
                mountPoint?.metadata?.shoutcastV2 = metadata
            }
            "sse-sideband" -> {
                mountPoint?.metadata?.sideBand = metadata
            }
        }
    }

    fun pushMetadataWithName(
        name: String,
        mountSuffix: String?,
        streamSuffix: String?,
        metadataSuffix: String?,
        isEnabled: Boolean
    ) {
        when (name) {
            "shoutcast-v1" -> mountPoint?.metadata?.shoutcastV1 = Metadata.MData(
                isEnabled,
                mountSuffix,
                streamSuffix,
                metadataSuffix
            )
            "shoutcast-v2" -> mountPoint?.metadata?.shoutcastV2 = Metadata.MData(
                isEnabled,
                mountSuffix,
                streamSuffix,
                metadataSuffix
            )
            "sse-sideband" -> mountPoint?.metadata?.sideBand = Metadata.MData(
                isEnabled,
                mountSuffix,
                streamSuffix,
                metadataSuffix
            )
        }

    }


    /**
     * The return value does not depend on createStatus having run. Codes below 400 return true, so
     * "302" returns true even though concatenateStream builds URLs only for 2xx codes. A null code
     * returns false, and a non-numeric one throws NumberFormatException from toInt.
     */
    fun setStatusCode(statusCode: String?): Boolean {
        mountPoint?.serverStatus?.statusCode = statusCode
        return statusCode?.toInt()?.let { it < 400 } == true
    }

    fun setStatusMessage(message: String?) {
        mountPoint?.serverStatus?.statusMessage = message
    }

    /**
     * Must run before setStatusCode and setStatusMessage, which otherwise store nothing.
     */
    fun createStatus() {
        mountPoint?.serverStatus = Status()
    }

    fun createPortWithType(portType: String?) {
        server?.createPortWithType(portType)
    }

    /**
     * Appends the same Server object, so setServerIP or setPortData still change the stored entry
     * until createServer replaces the field.
     */
    fun pushServer() {
        server?.let { getMountPoint()?.servers?.add(it) }
    }

    fun createServer() {
        server = Server()
    }

    fun createMountPoint() {
        mountPoint = Mountpoint()
    }

    fun pushPort() {
        server?.pushPort()
    }

    /**
     * Example: with two mount points and globalMountIndex at 2, mountPoint becomes null while
     * transport and server keep their old values.
     */
    private fun nextMountPoint() {
        if (globalMountIndex < mountPoints.size) {
            mountPoint = mountPoints[globalMountIndex]
        } else {
            mountPoint = null
        }

        // Taking a mount point restarts its transport cursor and, through nextTransport, its
        // server cursor, which selects its first transport and first server.
        if (mountPoint != null) {
            globalMountIndex++
            globalTransportIndex = 0
            nextTransport()
        }
    }

    /**
     * Past the last server of the current mount point, server becomes null and the cursor stays
     * where it is.
     */
    private fun nextServer() {
        server = if (mountPoint != null && globalServerIndex < mountPoint!!.servers.size) {
            mountPoint!!.servers[globalServerIndex].also {
                globalServerIndex++
            }
        } else {
            null
        }
    }

    private fun nextTransport() {
        transport = if (mountPoint != null && globalTransportIndex < mountPoint!!.transports.size) {
            mountPoint!!.transports[globalTransportIndex].also {
                globalTransportIndex++
            }
        } else {
            null
        }

        // Each new transport restarts the server list, so every transport is tried against the
        // servers from the first one on.
        if (transport != null) {
            globalServerIndex = 0
            nextServer()
        }
    }

}
