/*
 * Downloads a stream-provisioning XML by mount name and walks it with a pull parser, calling the
 * model's create, set and push methods as tags pass. Start tags open or fill the model's current
 * object. Closing server and mountpoint tags call pushServer and pushMountPoint. After the walk
 * the current objects are unset and success is marked.
 */
package com.sollavo.v2.triton

import android.util.Xml
import com.sollavo.core.requests.ModelRequest
import com.sollavo.core.utils.Logger
import org.xmlpull.v1.XmlPullParser
import java.io.IOException
import java.io.StringReader

// Gets a station's Triton stream-provisioning document and builds its TritonStreamModel
object TritonRequest {
    private const val TAG = "TritonRequest"

    // Synchronous: call it off the main thread
    @JvmStatic
    @Throws(IOException::class)
    fun fetch(mount: String): TritonStreamModel {
        Logger.logD("$TAG: request provisioning of $mount")
        // The mount name goes straight into the path: mount ABC fetches triton/ABC.xml. The
        // declared IOException comes from the request.
        return parse(ModelRequest.httpGet("triton/$mount.xml"))
    }

    // Calls the model's builder methods in document order
    @JvmStatic
    fun parse(xml: String): TritonStreamModel {
        val model = TritonStreamModel()
        val parser = Xml.newPullParser()
        parser.setInput(StringReader(xml))
        // Reads an attribute of the current start tag with no namespace; an absent attribute gives
        // null, which the builders receive unchanged.
        fun attr(name: String): String? = parser.getAttributeValue(null, name)
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            // End tags are handled first and skipped, so only closing server and mountpoint tags
            // have an effect.
            if (parser.eventType == XmlPullParser.END_TAG) {
                when (parser.name) {
                    "server" -> model.pushServer()
                    "mountpoint" -> model.pushMountPoint()
                }
                continue
            }
            // Text, comments and other events are ignored.
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when (val name = parser.name) {
                "mountpoint" -> model.createMountPoint()
                "status" -> model.createStatus()
                "status-code" -> model.setStatusCode(parser.nextText())
                "status-message" -> model.setStatusMessage(parser.nextText())
                "transport" -> {
                    // nextText reads the element's text and moves to its end tag, so the transport
                    // is created, filled and pushed within its start tag and the end-tag branch
                    // never sees it.
                    model.createTransportWithSuffix(attr("mountSuffix"))
                    model.setTransport(parser.nextText())
                    model.pushTransport()
                }
                "shoutcast-v1", "shoutcast-v2", "sse-sideband" -> model.pushMetadataWithName(name,
                        attr("mountSuffix"), attr("streamSuffix"), attr("metadataSuffix"), attr("enabled") == "true")
                "server" -> model.createServer()
                "ip" -> model.setServerIP(parser.nextText())
                "port" -> {
                    // Same create, fill and push order as transport; the type attribute may be
                    // null.
                    model.createPortWithType(attr("type"))
                    model.setPortData(parser.nextText())
                    model.pushPort()
                }
                "mount" -> model.setMount(parser.nextText())
                "format" -> model.setFormat(parser.nextText())
                "bitrate" -> model.setBitrate(parser.nextText())
                "media-format" -> model.createMediaFormat(attr("container"), attr("cuepoints"), attr("trackScheme"))
                "audio" -> model.createAudio(attr("index"), attr("samplerate"), attr("codec"), attr("bitrate"), attr("channels"))
                "authentication" -> model.setAuthentication(parser.nextText())
                "timeout" -> model.setTimeout(parser.nextText())
                "send-page-url" -> model.setSendPageUrl(parser.nextText())
            }
        }
        // The builders leave the last mount point, transport and server current: unset them so that
        // getStreamUrl starts from the first mount point
        model.setMountPoint(null)
        // The cast selects the overload taking a Transport; a bare null would be ambiguous with
        // the String overload used above.
        model.setTransport(null as TritonStreamModel.Transport?)
        model.setServer(null)
        // Reached only after the whole document has parsed; a malformed document throws from
        // parser.next first, and success is never set.
        model.setSuccessData(true)
        Logger.logD("$TAG: ${model.getMountPoints().size} mount points")
        return model
    }
}
