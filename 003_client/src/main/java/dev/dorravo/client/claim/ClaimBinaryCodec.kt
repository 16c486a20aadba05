package dev.dorravo.client.claim

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * Shared binary codec for the claim overlay.
 *
 * Clan metadata is stored once in a clan table and referenced by index from each chunk record.
 * Bodies read from a stream carry a one-byte format header and an uncompressed-size field,
 * followed by gzip data.
 */
internal object ClaimBinaryCodec {
    const val FORMAT = 1

    /** One claim entry as stored in the binary body. */
    data class Record(
        val world: String,
        val chunkX: Int,
        val chunkZ: Int,
        val clanId: Long,
        val clanTag: String,
        val clanName: String,
        val color: String,
    ) {
        fun toClaim(): ClaimChunk =
            ClaimChunk(world, chunkX, chunkZ, clanId, clanTag, clanName, color)
    }

    /**
     * Full body: a clan table (id, tag, name, color), then the chunks grouped by world, each
     * chunk written as two ints plus a two-byte index into the clan table.
     */
    internal fun encodeFullBody(claims: List<Record>): ByteArray {
        val clans = LinkedHashMap<Long, Record>()
        val byWorld = LinkedHashMap<String, MutableList<Record>>()
        for (claim in claims) {
            clans.putIfAbsent(claim.clanId, claim)
            byWorld.getOrPut(claim.world) { mutableListOf() }.add(claim)
        }
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { out ->
            out.writeInt(clans.size)
            val index = HashMap<Long, Int>(clans.size)
            var i = 0
            for ((id, clan) in clans) {
                index[id] = i++
                out.writeLong(id)
                out.writeUTF(clan.clanTag)
                out.writeUTF(clan.clanName)
                out.writeUTF(clan.color)
            }
            out.writeInt(byWorld.size)
            for ((world, list) in byWorld) {
                out.writeUTF(world)
                out.writeInt(list.size)
                for (claim in list) {
                    out.writeInt(claim.chunkX)
                    out.writeInt(claim.chunkZ)
                    out.writeShort(index.getValue(claim.clanId))
                }
            }
        }
        return bytes.toByteArray()
    }

    internal fun decodeFullBody(input: DataInputStream): List<Record> {
        val clanCount = input.readInt()
        // each clan entry takes at least 14 bytes (id plus three string length prefixes)
        val clans = ArrayList<Record>(minOf(clanCount, input.available() / 14))
        repeat(clanCount) {
            val id = input.readLong()
            val tag = input.readUTF()
            val name = input.readUTF()
            val color = input.readUTF()
            clans.add(Record("", 0, 0, id, tag, name, color))
        }
        val result = ArrayList<Record>()
        val worldCount = input.readInt()
        repeat(worldCount) {
            val world = input.readUTF()
            val n = input.readInt()
            repeat(n) {
                val x = input.readInt()
                val z = input.readInt()
                val clan = clans[input.readUnsignedShort()]
                result.add(Record(world, x, z, clan.clanId, clan.clanTag, clan.clanName, clan.color))
            }
        }
        return result
    }

    /** Delta body: adds (full shape) and removes (world + chunk only, clan fields unused). */
    internal fun encodeDeltaBody(add: List<Record>, remove: List<Record>): ByteArray {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { out ->
            val addBody = encodeFullBody(add)
            out.writeInt(addBody.size)
            out.write(addBody)
            out.writeInt(remove.size)
            for (claim in remove) {
                out.writeUTF(claim.world)
                out.writeInt(claim.chunkX)
                out.writeInt(claim.chunkZ)
            }
        }
        return bytes.toByteArray()
    }

    internal fun decodeDeltaBody(input: DataInputStream): Pair<List<Record>, List<Record>> {
        val addSize = input.readInt()
        val addBytes = input.readNBytes(addSize)
        if (addBytes.size != addSize) throw EOFException()
        val add = DataInputStream(ByteArrayInputStream(addBytes)).use { decodeFullBody(it) }
        val removeN = input.readInt()
        // each removal takes at least 10 bytes (string length prefix plus two ints)
        val remove = ArrayList<Record>(minOf(removeN, input.available() / 10))
        repeat(removeN) {
            val world = input.readUTF()
            remove.add(Record(world, input.readInt(), input.readInt(), 0L, "", "", ""))
        }
        return add to remove
    }

    /** Reads a full snapshot; an unknown format yields an empty list. */
    fun readFull(input: DataInputStream): List<Record> {
        val body = readGzipBody(input) ?: return emptyList()
        return DataInputStream(ByteArrayInputStream(body)).use { decodeFullBody(it) }
    }

    /** Reads a delta; an unknown format yields two empty lists. */
    fun readDelta(input: DataInputStream): Pair<List<Record>, List<Record>> {
        val body = readGzipBody(input) ?: return emptyList<Record>() to emptyList()
        return DataInputStream(ByteArrayInputStream(body)).use { decodeDeltaBody(it) }
    }

    /**
     * Reads `[format:u8][uncompressed:i32][gzip...]` from the stream and returns the decompressed
     * body, or `null` when the format byte is unknown.
     */
    private fun readGzipBody(input: DataInputStream): ByteArray? {
        val format = input.readUnsignedByte()
        if (format != FORMAT) return null
        val uncompressed = input.readInt().coerceAtLeast(0)
        val gz = ByteArray(input.available()) // remaining bytes are the gzip stream
        input.readFully(gz)
        return gunzipWithin(gz, uncompressed)
    }

    private fun gunzipWithin(gz: ByteArray, limit: Int): ByteArray {
        GZIPInputStream(ByteArrayInputStream(gz)).use { stream ->
            val out = ByteArrayOutputStream(minOf(limit, gz.size).coerceAtLeast(32))
            val buffer = ByteArray(8192)
            while (true) {
                val n = stream.read(buffer)
                if (n < 0) break
                if (n > limit - out.size()) throw IOException("Claim body exceeds declared size")
                out.write(buffer, 0, n)
            }
            return out.toByteArray()
        }
    }

    internal fun gzip(raw: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        GZIPOutputStream(out).use { it.write(raw) }
        return out.toByteArray()
    }

    internal fun gunzip(gz: ByteArray, expected: Int): ByteArray {
        GZIPInputStream(ByteArrayInputStream(gz)).use { stream ->
            val out = ByteArrayOutputStream(expected.coerceAtLeast(32))
            stream.copyTo(out)
            return out.toByteArray()
        }
    }
}
