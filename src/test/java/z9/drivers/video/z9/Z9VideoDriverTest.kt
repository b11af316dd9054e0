package z9.drivers.video.z9

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import javax.imageio.ImageIO
import org.hibernate.Session
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import z9.TestBackEnd
import z9.license.LicenseFacade
import z9.license.Quantifiable
import z9.om.credholder.CredHolder
import z9.om.credholder.Photo
import z9.om.dev.state.DevAspect
import z9.om.dev.types.Camera
import z9.om.evt.EvtCode
import z9.om.evt.EvtSubCode

class Z9VideoDriverTest {
    /**
     * Keyed by externalId, so two cameras with the same externalId would show up here as one.
     */
    private fun cameras(env: TestBackEnd): Map<String, Camera> =
        env.tx { s -> s.createQuery("from Camera").list().map { it as Camera }.associateBy { it.externalId } }

    /**
     * Throws when no camera has this camera_id, so an edit that names a missing camera fails the
     * test instead of doing nothing.
     */
    private fun JsonObject.camera(id: String): JsonObject = getAsJsonArray("cameras").map { it.asJsonObject }.first { it["camera_id"].asString == id }

    @Test
    fun camerasComeInUnderTheLicenceAndReportTheirState() = TestBackEnd().use { env ->
        val vms = env.tx { env.createVms(it).unid }
        env.startDriver()
        env.awaitPolls()
        // One poll with no camera count granted must create no Camera at all.
        assertEquals(emptyMap<String, Camera>(), cameras(env))

        // The data file also holds cam-roof, so with two granted only cam-lobby and cam-dock come
        // in.
        LicenseFacade.granted[Quantifiable.CAMERA] = 2
        env.awaitPolls()
        var cams = cameras(env)
        assertEquals(setOf("cam-lobby", "cam-dock"), cams.keys)
        // A camera's uuid must equal its VMS camera_id, and its parent must be the VMS device.
        cams.values.forEach { assertEquals(it.externalId, it.uuid); assertEquals(vms, it.physicalParent.unid) }
        assertEquals("ONLINE", env.state(cams.getValue("cam-lobby").unid, DevAspect.COMM))
        assertEquals(2, env.evts(EvtCode.CAMERA_ONLINE).size)

        val dock = cams.getValue("cam-dock").unid
        // The rename and the removal of cam-dock land in one poll; the second rename and OFFLINE
        // land in the next.
        env.editData { d ->
            d.camera("cam-lobby").addProperty("name", "Front door")
            d.getAsJsonArray("cameras").remove(d.camera("cam-dock"))
        }
        env.awaitPolls()
        env.editData { d -> d.camera("cam-lobby").apply { addProperty("name", "Main door"); addProperty("state", "OFFLINE") } }
        env.awaitPolls()
        cams = cameras(env)
        // With cam-dock gone, the freed licence lets cam-roof in.
        assertEquals(setOf("cam-lobby", "cam-roof"), cams.keys)
        assertEquals("Main door", cams.getValue("cam-lobby").name)
        assertEquals(1, cams.getValue("cam-lobby").version)
        // A removed camera loses its COMM state instead of keeping the last one.
        assertNull(env.state(dock, DevAspect.COMM))
        assertEquals("OFFLINE", env.state(cams.getValue("cam-lobby").unid, DevAspect.COMM))
        // One OFFLINE for Roof, which comes in offline, and one for the lobby camera under its
        // latest name; the removed dock camera raises none.
        assertEquals(setOf("Roof", "Main door"), env.evts(EvtCode.CAMERA_OFFLINE).map { it.evtDevRef.name }.toSet())
        assertEquals(2, env.evts(EvtCode.CAMERA_OFFLINE).size)
        // Still two: cam-roof entering offline adds no ONLINE event.
        assertEquals(2, env.evts(EvtCode.CAMERA_ONLINE).size)
    }

    @Test
    fun vmsEventsAreSavedOnceAcrossARestart() = TestBackEnd().use { env ->
        LicenseFacade.granted[Quantifiable.CAMERA] = null
        env.tx { env.createVms(it) }
        val ann = env.tx { s -> credHolder(s, "Ann", null) }
        env.startDriver()
        env.awaitPolls()
        assertEquals(0, env.evts(EvtCode.VMD_ACTIVE).size)

        val events = """[
            {"event_id": "n1", "camera_id": "cam-lobby", "type": "motion", "created_at": "2026-12-11T10:00:00Z"},
            {"event_id": "n2", "camera_id": "cam-dock", "type": "object_detected", "created_at": "2026-12-11T10:01:00Z",
             "metadata": {"detections": [{"class": "Rifle"}, {"class": "person"}, {"class": "person"}, {"class": "car"}, {"class": "forklift"}]}},
            {"event_id": "n3", "camera_id": "cam-lobby", "type": "person_identified", "created_at": "2026-12-11T10:02:00Z",
             "metadata": {"external_ref": "${ann.uuid}", "confidence": 0.87}},
            {"event_id": "n4", "camera_id": "cam-dock", "type": "ai_analysis", "created_at": "2026-12-11T10:03:00Z",
             "metadata": {"severity": 3, "short_description": "Person at the gate"}},
            {"event_id": "n5", "camera_id": "cam-dock", "type": "ai_analysis", "created_at": "2026-12-11T10:04:00Z", "metadata": {"error": "timeout"}},
            {"event_id": "n6", "camera_id": "cam-unknown", "type": "motion", "created_at": "2026-12-11T10:05:00Z"}
        ]"""
        env.editData { d -> d.getAsJsonArray("events").addAll(JsonParser.parseString(events).asJsonArray) }
        env.awaitPolls()

        // n6 names an unknown camera and saves nothing, so only n1 gives VMD_ACTIVE.
        assertEquals(listOf("Lobby"), env.evts(EvtCode.VMD_ACTIVE).map { it.evtDevRef.name })
        assertEquals(1, env.evts(EvtCode.VIDEO_MOVIE_START).size)
        val objects = env.evts(EvtCode.CAMERA_OBJECT_DETECTED)
        // Five detections give four events: the second "person" adds none, and "forklift", with no
        // sub code of its own, becomes EXTERNAL with its class kept as text.
        assertEquals(
            listOf(EvtSubCode.OBJECT_WEAPON, EvtSubCode.OBJECT_PERSON, EvtSubCode.OBJECT_VEHICLE, EvtSubCode.EXTERNAL), objects.map { it.evtSubCode }
        )
        assertEquals(listOf("Rifle", "person", "car", "forklift"), objects.map { it.data })
        assertEquals(listOf(null, null, null, "forklift"), objects.map { it.externalSubCodeText })
        val identified = env.evts(EvtCode.CAMERA_CRED_HOLDER_IDENTIFIED).single()
        assertEquals(ann.unid, identified.credHolderUnid)
        // compareTo ignores scale, where BigDecimal.equals would count 0.87 and 0.870 as
        // different.
        assertEquals(0, BigDecimal("0.87").compareTo(identified.rawValue))
        assertEquals(DevAspect.PRIMARY, identified.devAspect)
        val analysis = env.evts(EvtCode.CAMERA_ANALYSIS).single()
        // Severity 3 maps to HIGH; n5 carries only an error and gives no CAMERA_ANALYSIS, so
        // single() holds.
        assertEquals(EvtSubCode.ANALYSIS_SEVERITY_HIGH, analysis.evtSubCode)
        assertEquals("Person at the gate", analysis.data)
        assertEquals("n4", analysis.evtVideoClipRef.clipId)
        assertEquals("/api/v1/events/n4/clip/master.m3u8", analysis.evtVideoClipRef.path)
        // The event of the unknown camera is skipped, yet the watermark moves past it.
        assertEquals("created_since=2026-12-11T10:05:00Z", env.stub.requests.last { it.startsWith("GET /api/v1/events?") }.substringAfter("&"))

        // Restarted, the driver goes on from the newest saved event: one created since is saved, none twice.
        env.driver.stop()
        val later = Instant.now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS)
        env.editData { d ->
            d.getAsJsonArray("events").add(JsonParser.parseString("""{"event_id": "n7", "camera_id": "cam-roof", "type": "motion", "created_at": "$later"}"""))
        }
        env.startDriver()
        env.awaitPolls()
        assertEquals(listOf("Lobby", "Roof"), env.evts(EvtCode.VMD_ACTIVE).map { it.evtDevRef.name })
        // Same counts as before the restart, so n1 to n6 are not saved twice.
        assertEquals(4, env.evts(EvtCode.CAMERA_OBJECT_DETECTED).size)
        assertEquals(1, env.evts(EvtCode.CAMERA_ANALYSIS).size)
    }

    @Test
    fun credHoldersWithPhotosAreEnrolledOnTheVms() = TestBackEnd().use { env ->
        val vms = env.tx { env.createVms(it).unid }
        val ann = env.tx { s -> credHolder(s, "Ann", png(8)) }
        val bob = env.tx { s -> credHolder(s, "Bob", "not an image".toByteArray()) }
        env.startDriver()
        env.await("Ann enrolled") { env.stub.persons[ann.uuid]?.get("name") == "Ann" }
        env.awaitPolls()
        // One accepted push for Ann and one rejected push for Bob.
        assertEquals(2, pushes(env))
        assertFalse(bob.uuid in env.stub.persons)

        // A change anywhere reconciles all; nothing unchanged or rejected is pushed again.
        val cy = env.tx { s -> credHolder(s, "Cy", null) }
        env.awaitPolls()
        assertEquals(2, pushes(env))

        env.tx { s -> s.get(CredHolder::class.java, ann.unid).name = "Ann Lee" }
        env.await("Ann renamed") { env.stub.persons[ann.uuid]?.get("name") == "Ann Lee" }
        env.tx { s -> s.get(CredHolder::class.java, ann.unid).photo = Photo().also { it.image.bytes = png(16) } }
        // The rename was push 3, the new photo is push 4.
        env.await("new photo pushed") { pushes(env) == 4 }

        env.driver.vmsResync(vms)
        // A resync retries the rejected photo, giving push 5.
        env.await("rejected photo retried") { pushes(env) == 5 }

        env.tx { s -> s.get(CredHolder::class.java, ann.unid).photo = null }
        env.await("enrollment removed") { ann.uuid !in env.stub.persons }
        // Removing the photo drops only the enrollment, sent once.
        assertEquals(1, env.stub.requests.count { it == "DELETE /api/v1/persons/${ann.uuid}/enrollment?reason=photo_removed" })

        // While the stub is down, Cy's push cannot go through; it must be sent once the stub is
        // back.
        env.stub.stop()
        env.tx { s -> s.get(CredHolder::class.java, cy.unid).photo = Photo().also { it.image.bytes = png(8) } }
        Thread.sleep(300)
        env.restartStub()
        env.await("Cy pushed once the VMS is back") { cy.uuid in env.stub.persons }

        env.tx { s -> s.delete(s.get(CredHolder::class.java, cy.unid)) }
        env.await("Cy erased") { cy.uuid !in env.stub.persons }
        // Deleting the holder erases the person on the VMS, sent once.
        assertEquals(1, env.stub.requests.count { it == "DELETE /api/v1/persons/${cy.uuid}" })
    }

    @Test
    fun failedPushIsRetriedAfterTheInterval() = TestBackEnd().use { env ->
        env.tx { env.createVms(it) }
        // The VMS refuses an empty external_ref with a 400 that is no photo rejection.
        env.tx { s -> credHolder(s, "Dee", png(8)).also { it.uuid = "" } }
        env.startDriver()
        env.await("first push") { pushes(env) == 1 }
        env.awaitPolls()
        // At least three pushes: this failure is retried without a resync, unlike a photo
        // rejection.
        env.await("retried pushes") { pushes(env) >= 3 }
    }

    private fun pushes(env: TestBackEnd) = env.stub.requests.count { it == "POST /api/v1/persons" }

    private fun credHolder(session: Session, name: String, photo: ByteArray?): CredHolder = CredHolder().also {
        it.uuid = UUID.randomUUID().toString()
        it.name = name
        it.photo = photo?.let { bytes -> Photo().also { p -> p.image.bytes = bytes } }
        session.save(it)
    }

    private fun png(size: Int): ByteArray =
        ByteArrayOutputStream().also { ImageIO.write(BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
}
