/*
 * Stand-in for Filament, Google's renderer (a device-bound native engine, not served here), with
 * only the members that Zi3dMaskRenderer calls. It draws nothing; the engine and its managers keep
 * what they are given (entities, transforms, light intensities, renderables, the swap chain) so
 * that the renderer's own logic runs and can be read back.
 */
package com.google.android.filament

import java.nio.Buffer
import java.util.concurrent.atomic.AtomicInteger

class EntityManager private constructor() {
  private val next = AtomicInteger(1)

  /** Entity ids start at 1, so 0 never names an entity. */
  fun create(): Int = next.getAndIncrement()

  companion object {
    private val instance = EntityManager()
    @JvmStatic fun get() = instance
  }
}

class Engine private constructor() {
  companion object { @JvmStatic fun create() = Engine() }

  val transformManager = TransformManager()
  val lightManager = LightManager()
  val renderableManager = RenderableManager()
  var swapChain: SwapChain? = null
    private set

  fun createRenderer() = Renderer()
  fun createScene() = Scene()
  fun createCamera(entity: Int) = Camera(entity)
  fun createView() = View()
  fun createSwapChain(surface: Any, flags: Long) = SwapChain(surface, flags).also { swapChain = it }
  fun destroySwapChain(chain: SwapChain) { if (swapChain === chain) swapChain = null }
  fun destroyEntity(entity: Int) {
    transformManager.remove(entity); lightManager.remove(entity); renderableManager.remove(entity)
  }
  /**
   * These destroy calls do nothing in this stub, unlike Filament, where each one frees the native
   * object it is given.
   */
  fun destroyVertexBuffer(buffer: VertexBuffer) {}
  fun destroyIndexBuffer(buffer: IndexBuffer) {}
  fun destroyView(view: View) {}
  fun destroyRenderer(renderer: Renderer) {}
  fun destroyScene(scene: Scene) {}
  fun destroyCameraComponent(entity: Int) {}
  fun destroyIndirectLight(light: IndirectLight) {}
  fun destroy() {}
}

/** A component's instance is its entity's id, and 0 where the entity has no such component. */
class TransformManager {
  private val transforms = HashMap<Int, FloatArray>()
  @Synchronized fun create(entity: Int) { transforms.getOrPut(entity) { identity() } }
  @Synchronized fun getInstance(entity: Int): Int = if (entity in transforms) entity else 0
  @Synchronized fun setTransform(instance: Int, matrix: FloatArray) { transforms[instance] = matrix.copyOf(16) }
  @Synchronized fun getTransform(instance: Int, out: FloatArray?): FloatArray =
    (transforms[instance] ?: identity()).copyInto(out ?: FloatArray(16))
  @Synchronized internal fun remove(entity: Int) { transforms.remove(entity) }
  private fun identity() = FloatArray(16).also { for (i in 0..3) it[i * 5] = 1f }
}

class LightManager {
  enum class Type { DIRECTIONAL }

  private val intensities = HashMap<Int, Float>()
  @Synchronized fun getInstance(entity: Int): Int = if (entity in intensities) entity else 0
  @Synchronized fun setIntensity(instance: Int, intensity: Float) { intensities[instance] = intensity }
  @Synchronized fun getIntensity(instance: Int): Float = intensities[instance] ?: 0f
  @Synchronized internal fun remove(entity: Int) { intensities.remove(entity) }

  class Builder(private val type: Type) {
    private var intensity = 0f
    fun color(r: Float, g: Float, b: Float) = this
    fun intensity(value: Float) = apply { intensity = value }
    fun direction(x: Float, y: Float, z: Float) = this
    fun castShadows(enabled: Boolean) = this
    /**
     * Only the intensity is kept in this stub; Filament also gives the light the colour, direction
     * and shadow setting passed to the builder.
     */
    fun build(engine: Engine, entity: Int) = engine.lightManager.setIntensity(entity, intensity)
  }
}

class MaterialInstance {
  private var colorWrite = true
  private var depthWrite = true
  fun setColorWrite(enabled: Boolean) { colorWrite = enabled }
  fun setDepthWrite(enabled: Boolean) { depthWrite = enabled }
}

class RenderableManager {
  enum class PrimitiveType { TRIANGLES }

  private val materials = HashMap<Int, Array<MaterialInstance>>()
  @Synchronized fun hasComponent(entity: Int) = entity in materials
  @Synchronized fun getInstance(entity: Int): Int = if (entity in materials) entity else 0
  @Synchronized fun getPrimitiveCount(instance: Int) = materials[instance]?.size ?: 0
  @Synchronized fun getMaterialInstanceAt(instance: Int, primitive: Int) = materials.getValue(instance)[primitive]
  fun setPriority(instance: Int, priority: Int) {}
  fun setCastShadows(instance: Int, enabled: Boolean) {}
  fun setReceiveShadows(instance: Int, enabled: Boolean) {}
  @Synchronized internal fun add(entity: Int, primitives: Array<MaterialInstance>) { materials[entity] = primitives }
  @Synchronized internal fun remove(entity: Int) { materials.remove(entity) }

  class Builder(count: Int) {
    private val primitives = Array(count) { MaterialInstance() }
    /**
     * This builder keeps only each primitive's material; Filament also applies the bounding box,
     * geometry, culling, shadow and priority settings that this stub ignores.
     */
    fun boundingBox(box: Box) = this
    fun geometry(index: Int, type: PrimitiveType, vertices: VertexBuffer, indices: IndexBuffer) = this
    fun material(index: Int, material: MaterialInstance) = apply { primitives[index] = material }
    fun culling(enabled: Boolean) = this
    fun castShadows(enabled: Boolean) = this
    fun receiveShadows(enabled: Boolean) = this
    fun priority(priority: Int) = this
    fun build(engine: Engine, entity: Int) = engine.renderableManager.add(entity, primitives)
  }
}

class Box(cx: Float, cy: Float, cz: Float, hx: Float, hy: Float, hz: Float) {
  val center = floatArrayOf(cx, cy, cz)
  val halfExtent = floatArrayOf(hx, hy, hz)
}

class Camera internal constructor(val entity: Int) {
  enum class Fov { VERTICAL, HORIZONTAL }
  /**
   * Both calls are ignored here, whereas Filament sets the camera's projection and its position
   * and orientation.
   */
  fun setProjection(fovInDegrees: Double, aspect: Double, near: Double, far: Double, direction: Fov) {}
  fun lookAt(eyeX: Double, eyeY: Double, eyeZ: Double, centerX: Double, centerY: Double, centerZ: Double,
             upX: Double, upY: Double, upZ: Double) {}
}

class Renderer internal constructor() {
  class ClearOptions {
    @JvmField var clear = false
    @JvmField var clearColor = FloatArray(4)
  }

  fun setClearOptions(options: ClearOptions) {}
  /**
   * beginFrame always answers true in this stub, whereas Filament answers false when the frame
   * should be skipped.
   */
  fun beginFrame(swapChain: SwapChain, frameTimeNanos: Long) = true
  fun render(view: View) {}
  fun endFrame() {}
}

class Skybox

class IndirectLight internal constructor(private var intensity: Float) {
  fun setIntensity(value: Float) { intensity = value }
  fun getIntensity() = intensity

  class Builder {
    private var intensity = 30000f
    fun irradiance(bands: Int, sh: FloatArray) = this
    fun intensity(value: Float) = apply { intensity = value }
    fun build(engine: Engine) = IndirectLight(intensity)
  }
}

class Scene internal constructor() {
  var skybox: Skybox? = null
  var indirectLight: IndirectLight? = null
  private val entities = LinkedHashSet<Int>()
  @Synchronized fun addEntity(entity: Int) { entities.add(entity) }
  @Synchronized fun addEntities(list: IntArray) { entities.addAll(list.toList()) }
  @Synchronized fun removeEntity(entity: Int) { entities.remove(entity) }
  @Synchronized fun removeEntities(list: IntArray) { entities.removeAll(list.toSet()) }
}

class SwapChain internal constructor(val surface: Any, val flags: Long)

class Viewport(val left: Int, val bottom: Int, val width: Int, val height: Int)

class View internal constructor() {
  enum class BlendMode { OPAQUE, TRANSLUCENT }
  var scene: Scene? = null
  var camera: Camera? = null
  var blendMode = BlendMode.OPAQUE
  private var viewportValue: Viewport? = null
  fun setViewport(viewport: Viewport) { viewportValue = viewport }
  fun setPostProcessingEnabled(enabled: Boolean) {}
}

class VertexBuffer internal constructor() {
  enum class VertexAttribute { POSITION }
  enum class AttributeType { FLOAT3 }
  fun setBufferAt(engine: Engine, index: Int, buffer: Buffer) {}

  class Builder {
    fun bufferCount(count: Int) = this
    fun vertexCount(count: Int) = this
    fun attribute(attribute: VertexAttribute, bufferIndex: Int, type: AttributeType, byteOffset: Int, byteStride: Int) = this
    fun build(engine: Engine) = VertexBuffer()
  }
}

class IndexBuffer internal constructor() {
  fun setBuffer(engine: Engine, buffer: Buffer) {}

  class Builder {
    enum class IndexType { USHORT }
    fun indexCount(count: Int) = this
    fun bufferType(type: IndexType) = this
    fun build(engine: Engine) = IndexBuffer()
  }
}
