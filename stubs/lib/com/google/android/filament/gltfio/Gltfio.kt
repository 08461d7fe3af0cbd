/*
 * Stand-in for Filament's gltfio (Filament is not served here), with only the members that
 * Zi3dMaskRenderer calls. AssetLoader reads a binary glTF (GLB): anything without the glTF magic
 * and a JSON chunk gives null; otherwise the asset gets a root entity with a transform and one
 * renderable entity a mesh, and its bounding box spans the min and max of every POSITION accessor.
 */
package com.google.android.filament.gltfio

import com.google.android.filament.Box
import com.google.android.filament.Engine
import com.google.android.filament.EntityManager
import com.google.android.filament.MaterialInstance
import org.json.JSONObject
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder

interface MaterialProvider {
  fun destroyMaterials()
  fun destroy()
}

class UbershaderProvider(engine: Engine) : MaterialProvider {
  override fun destroyMaterials() {}
  override fun destroy() {}
}

class FilamentAsset internal constructor(val root: Int, val entities: IntArray, val boundingBox: Box) {
  fun releaseSourceData() {}
}

class ResourceLoader(engine: Engine) {
  fun loadResources(asset: FilamentAsset) {}
  fun asyncCancelLoad() {}
  fun destroy() {}
}

class AssetLoader(private val engine: Engine, provider: MaterialProvider, private val entities: EntityManager) {

  fun createAsset(buffer: Buffer): FilamentAsset? {
    val glb = (buffer as ByteBuffer).duplicate().order(ByteOrder.LITTLE_ENDIAN)
    if (glb.limit() < 20 || glb.getInt(0) != GLB_MAGIC || glb.getInt(16) != JSON_CHUNK) return null
    val json = ByteArray(glb.getInt(12)).also { glb.position(20); glb.get(it) }
    val doc = JSONObject(String(json, Charsets.UTF_8))
    val accessors = doc.optJSONArray("accessors")
    val min = FloatArray(3) { Float.MAX_VALUE }
    val max = FloatArray(3) { -Float.MAX_VALUE }
    val meshes = doc.optJSONArray("meshes")
    val meshEntities = IntArray(meshes?.length() ?: 0) { entities.create() }
    for (m in meshEntities.indices) {
      val primitives = meshes!!.getJSONObject(m).getJSONArray("primitives")
      engine.renderableManager.add(meshEntities[m], Array(primitives.length()) { MaterialInstance() })
      for (p in 0 until primitives.length()) {
        val position = primitives.getJSONObject(p).getJSONObject("attributes").optInt("POSITION", -1)
        val accessor = accessors?.optJSONObject(position) ?: continue
        val lo = accessor.optJSONArray("min") ?: continue
        val hi = accessor.optJSONArray("max") ?: continue
        for (i in 0..2) {
          min[i] = minOf(min[i], lo.getDouble(i).toFloat())
          max[i] = maxOf(max[i], hi.getDouble(i).toFloat())
        }
      }
    }
    val box = if (min[0] > max[0]) Box(0f, 0f, 0f, 0f, 0f, 0f) else Box(
      (min[0] + max[0]) / 2, (min[1] + max[1]) / 2, (min[2] + max[2]) / 2,
      (max[0] - min[0]) / 2, (max[1] - min[1]) / 2, (max[2] - min[2]) / 2)
    val root = entities.create().also { engine.transformManager.create(it) }
    return FilamentAsset(root, intArrayOf(root) + meshEntities, box)
  }

  fun destroyAsset(asset: FilamentAsset) { asset.entities.forEach { engine.destroyEntity(it) } }
  fun destroy() {}

  private companion object {
    const val GLB_MAGIC = 0x46546C67   // "glTF"
    const val JSON_CHUNK = 0x4E4F534A  // "JSON"
  }
}
