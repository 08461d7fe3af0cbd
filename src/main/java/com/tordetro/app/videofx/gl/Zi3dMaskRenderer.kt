/*
 * Draws a glTF model over the camera image using Filament on a transparent surface, and positions
 * it every frame from a tracked face pose plus user calibration. Every Filament call runs on one
 * HandlerThread. Public methods either post a block to its Handler or only write @Volatile fields
 * that the render loop reads, so callers never touch Filament from another thread. init() must
 * come first, because every posted block returns early while engine is null; setRenderSurface()
 * then creates the swap chain and starts a self-reposting 40 ms loop. Each frame, applyPose()
 * rewrites the model and head-occluder transforms and renderFrame() uploads the latest face
 * landmarks before drawing, while destroy() stops the loop, frees Filament objects and quits the
 * thread.
 */
package com.tordetro.app.videofx.gl

import android.opengl.Matrix
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.Surface
import com.google.android.filament.Box
import com.google.android.filament.Camera
import com.google.android.filament.Engine
import com.google.android.filament.EntityManager
import com.google.android.filament.IndexBuffer
import com.google.android.filament.IndirectLight
import com.google.android.filament.LightManager
import com.google.android.filament.MaterialInstance
import com.google.android.filament.RenderableManager
import com.google.android.filament.Renderer
import com.google.android.filament.Scene
import com.google.android.filament.SwapChain
import com.google.android.filament.VertexBuffer
import com.google.android.filament.View
import com.google.android.filament.Viewport
import com.google.android.filament.gltfio.AssetLoader
import com.google.android.filament.gltfio.FilamentAsset
import com.google.android.filament.gltfio.MaterialProvider
import com.google.android.filament.gltfio.ResourceLoader
import com.google.android.filament.gltfio.UbershaderProvider
import com.google.android.filament.utils.Utils
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.channels.FileChannel

/**
 * ZI-FILAMENT ENGINE — Renderer 3D dedicato per la maschera 3D.
 * ═════════════════════════════════════════════════════════════════
 *
 * Engine + Renderer + Scene + Camera + View Filament su una surface
 * trasparente (clear alpha 0, blend mode TRANSLUCENT).
 * Esegue su un thread dedicato (no main, per non bloccare la UI).
 *
 * Lifecycle:
 *  - constructor: avvia il thread "zi-filament"
 *  - init()       : crea engine + renderer + scene + camera + view + luci + loader gltfio
 *  - setRenderSurface(surface, w, h): crea swap chain e avvia il render loop
 *  - loadModel(path): carica .glb via gltfio
 *  - setPose(...)  : aggiorna transform del modello sulla base del tracker
 *  - loadHeadOccluder(...) / setFaceLandmarks(...): occluder testa + face-mesh
 *  - destroy()    : libera tutto
 *
 * Threading:
 *  - HandlerThread "zi-filament" — tutte le chiamate Filament avvengono qui
 *  - Le chiamate da UI vanno via Handler.post
 */
class Zi3dMaskRenderer {

    companion object {
        private const val TAG = "Zi3dMask"
        private const val CAMERA_DISTANCE = 1.0f   // meters

        /**
         * Runs once, when the class is first loaded and before any instance creates its Engine. A
         * failure is only logged, so the class still loads and any resulting problem shows up
         * later inside the try block of init().
         */
        init {
            // Un fallimento di Utils.init non deve impedire il caricamento della classe.
            try {
                Utils.init()
            } catch (t: Throwable) {
                Log.w(TAG, "Filament Utils.init fail", t)
            }
        }
    }

    /**
     * Started at construction, so blocks posted right after the constructor already have a running
     * looper. destroy() is the only place that quits it.
     */
    private val thread: HandlerThread = HandlerThread("zi-filament").also { it.start() }
    private val handler = Handler(thread.looper)

    /**
     * Created, read and destroyed only on the handler thread. It stays null until the block posted
     * by init() has run, and every later posted block checks this before doing any work.
     */
    private var engine: Engine? = null
    private var renderer: Renderer? = null
    private var scene: Scene? = null
    private var camera: Camera? = null
    /**
     * Entity ids use 0 to mean not created yet, and destroy() skips any id that is still 0.
     */
    private var cameraEntity: Int = 0
    private var view: View? = null
    private var swapChain: SwapChain? = null
    private var surface: Surface? = null
    private var vw = 0; private var vh = 0
    private var indirectLight: IndirectLight? = null
    private var lightEntity: Int = 0
    private var lightEntity2: Int = 0
    private var lightEntity3: Int = 0
    @Volatile private var lightMult = 1f  // 1.0 = neutrale, 2.0 = doppia luce

    // Asset loading. MaterialProvider per i materials glTF.
    private var assetLoader: AssetLoader? = null
    private var materialProvider: MaterialProvider? = null
    private var resourceLoader: ResourceLoader? = null
    /**
     * The current model. applyPose() does nothing while this is null, and clearAsset() both
     * removes it from the scene and destroys it.
     */
    private var asset: FilamentAsset? = null
    @Volatile private var modelReady = false
    @Volatile private var helmetMode = false  // modalità casco

    // Head occluder: modello testa con depth-write attivo per nascondere
    // le parti del GLB coperte dalla testa.
    private var occAsset: FilamentAsset? = null
    /**
     * Holds the first material instance found on the head occluder's primitives. The face-mesh
     * occluder reuses it, so it must be set before buildFaceOccluder() runs.
     */
    private var occMaterialInstance: MaterialInstance? = null

    // Face-mesh occluder dinamico (468 landmarks → mesh deformabile).
    // Crea vertex/index buffer + renderable con material condiviso
    // dell'head occluder. Aggiornato nel render loop quando arrivano nuovi
    // landmarks via vb.setBufferAt(engine, 0, newPositions).
    private var faceOccEntity: Int = 0
    private var faceOccVb: VertexBuffer? = null
    private var faceOccIb: IndexBuffer? = null
    /**
     * Replaced whole by setFaceLandmarks() and set back to null once renderFrame() has uploaded
     * it. A frame without new landmarks therefore leaves the vertex buffer at its last positions.
     */
    @Volatile private var faceLmArr: FloatArray? = null  // atomic update per render loop
    /**
     * Sized from the first accepted array and reallocated only when a later array is larger.
     */
    private var faceLmBuf: FloatBuffer? = null  // Direct buffer riutilizzato (no alloc per frame)

    // ── Pose corrente (thread-safe via @Volatile) ────────────────────────
    @Volatile private var curPx = 0f; @Volatile private var curPy = 0f; @Volatile private var curPz = 0f
    @Volatile private var curRx = 0f; @Volatile private var curRy = 0f; @Volatile private var curRz = 0f
    @Volatile private var curFaceSize = 0.3f
    /**
     * Set true by the first setPose() and never cleared in this class. Once tracking has started,
     * the model keeps the last received pose instead of returning to the centred no-pose layout.
     */
    @Volatile private var hasPose = false

    // ── Calibrazione 3D ──────────────────────────────────────────────────
    // Impostata a runtime via setCalib3d(). Default valore neutro (scale=1, offset/rotazioni 0).
    @Volatile private var scale3d = 1f
    @Volatile private var off3dX = 0f; @Volatile private var off3dY = 0f; @Volatile private var off3dZ = 0f
    @Volatile private var roff3dX = 0f; @Volatile private var roff3dY = 0f; @Volatile private var roff3dZ = 0f
    @Volatile private var br3dX = 0f; @Volatile private var br3dY = 0f; @Volatile private var br3dZ = 0f
    // Dimensione massima del bounding box del modello 3D, usata per normalizzare scale.
    @Volatile private var modelSize = 1f

    // ── Render loop ~25fps ────────────────────────────────────────────────
    @Volatile private var running = false
    /**
     * Reposts itself 40 ms after each frame on the same handler, so frames never overlap with
     * other posted work. Clearing running makes the next tick return without reposting, which ends
     * the loop.
     */
    private val renderLoop = object : Runnable {
        override fun run() {
            if (!running) return
            renderFrame()
            handler.postDelayed(this, 40)  // 25 fps
        }
    }

    /** Crea engine + scene + camera + view. Thread-safe (esegue su handler dedicato). */
    fun init() {
        // Everything is posted, so init() returns before the engine exists. Calls made afterwards
        // from the same thread queue behind this block and find engine set, or still null if
        // creation threw.
        handler.post {
            try {
                engine = Engine.create()
                renderer = engine!!.createRenderer().apply {
                    val clearOpts = Renderer.ClearOptions().apply {
                        clear = true
                        clearColor = floatArrayOf(0f, 0f, 0f, 0f)  // alpha 0 = trasparente sopra
                    }
                    setClearOptions(clearOpts)
                }
                scene = engine!!.createScene()
                cameraEntity = EntityManager.get().create()
                camera = engine!!.createCamera(cameraEntity)
                view = engine!!.createView().apply {
                    scene = this@Zi3dMaskRenderer.scene
                    camera = this@Zi3dMaskRenderer.camera
                    // TRANSLUCENT blending together with the zero-alpha clear lets whatever lies
                    // under the surface show through wherever the model draws nothing.
                    blendMode = View.BlendMode.TRANSLUCENT
                    // Disabilita post-process per performance mobile
                    setPostProcessingEnabled(false)
                }
                scene?.skybox = null  // sfondo trasparente
                // Luce ambient per i materiali PBR.
                try {
                    // A single irradiance band gives a flat, uniform ambient term. Its intensity
                    // of 50000 is the base that setLightIntensity() multiplies.
                    indirectLight = IndirectLight.Builder()
                        .irradiance(1, floatArrayOf(1.0f, 1.0f, 1.0f))
                        .intensity(50000f)
                        .build(engine!!)
                    scene?.indirectLight = indirectLight
                } catch (t: Throwable) {
                    Log.w(TAG, "IndirectLight non disponibile", t)
                }
                // Luce direzionale dall'alto-fronte (key light).
                lightEntity = EntityManager.get().create()
                // The intensities 110000 and 70000 used here must stay equal to the bases
                // hard-coded in setLightIntensity(). Otherwise, changing the multiplier would
                // suddenly jump the lighting to different values.
                LightManager.Builder(LightManager.Type.DIRECTIONAL)
                    .color(1f, 1f, 1f)
                    .intensity(110000f)
                    .direction(0f, -0.3f, -1f)
                    .castShadows(false)
                    .build(engine!!, lightEntity)
                scene?.addEntity(lightEntity)
                // Fill light laterale.
                lightEntity2 = EntityManager.get().create()
                LightManager.Builder(LightManager.Type.DIRECTIONAL)
                    .color(1f, 1f, 1f).intensity(70000f)
                    .direction(0.6f, -0.2f, -0.4f).castShadows(false)
                    .build(engine!!, lightEntity2)
                scene?.addEntity(lightEntity2)
                // Fill light laterale opposta (simmetria illuminazione).
                lightEntity3 = EntityManager.get().create()
                LightManager.Builder(LightManager.Type.DIRECTIONAL)
                    .color(1f, 1f, 1f).intensity(70000f)
                    .direction(-0.6f, -0.2f, -0.4f).castShadows(false)
                    .build(engine!!, lightEntity3)
                scene?.addEntity(lightEntity3)
                // Asset loader per .glb (gltfio) con UbershaderProvider.
                materialProvider = UbershaderProvider(engine!!)
                assetLoader = AssetLoader(engine!!, materialProvider!!, EntityManager.get())
                resourceLoader = ResourceLoader(engine!!)
                Log.d(TAG, "Filament engine init OK")
            } catch (t: Throwable) {
                Log.e(TAG, "init FAIL", t)
            }
        }
    }

    /**
     * Collega la surface di rendering. Crea swap chain
     * con le dimensioni width x height (in pixel fisici). Avvia render loop.
     */
    fun setRenderSurface(s: Surface, w: Int, h: Int) {
        handler.post {
            try {
                val eng = engine ?: return@post
                // Any previous swap chain is destroyed first, so repeated calls, for example after
                // a size change, keep exactly one.
                swapChain?.let { eng.destroySwapChain(it) }
                surface = s
                vw = w; vh = h
                // flags 1 = swap chain trasparente
                swapChain = eng.createSwapChain(s, 1L)
                view?.setViewport(Viewport(0, 0, w, h))
                // Camera projection FOV VERTICAL fisso 53.13° con distanza CAMERA_DISTANCE.
                val aspect = w.toDouble() / h.toDouble()
                camera?.setProjection(53.13, aspect, 0.01, 100.0,
                    Camera.Fov.VERTICAL)
                // The camera sits on +Z at CAMERA_DISTANCE, looks at the origin and has +Y up. The
                // perspective factor in applyPose() is built on this placement.
                camera?.lookAt(0.0, 0.0, CAMERA_DISTANCE.toDouble(),
                    0.0, 0.0, 0.0, 0.0, 1.0, 0.0)
                Log.d(TAG, "swapChain ${w}x${h} aspect=$aspect cam=53° dist=1")
                // Checking running stops a second call from starting a parallel loop. The loop
                // that is already running simply picks up the new swap chain on its next frame.
                if (!running) {
                    running = true
                    handler.post(renderLoop)
                }
            } catch (t: Throwable) {
                Log.e(TAG, "setRenderSurface FAIL", t)
            }
        }
    }

    /**
     * Carica un file .glb e lo aggiunge alla scene. Distrugge asset
     * precedente se presente. Le risorse sono caricate in modo sincrono sul
     * thread dedicato. Una volta `modelReady=true`, il render loop
     * applica il transform della pose.
     *
     * @param glbPath path assoluto al file .glb
     */
    fun loadModel(glbPath: String) {
        handler.post {
            try {
                val eng = engine ?: return@post
                // The old model is removed before the new file is checked. A missing or unreadable
                // file therefore leaves the scene empty rather than still showing the previous
                // model.
                clearAsset(eng)
                val f = File(glbPath)
                if (!f.exists()) {
                    Log.w(TAG, "GLB inesistente: $glbPath → cubo test")
                    buildTestCube(eng)
                    return@post
                }
                // Mappa il file in memoria per gltfio
                val bytes = FileInputStream(f).use { fis ->
                    fis.channel.map(FileChannel.MapMode.READ_ONLY, 0, f.length())
                }
                val newAsset = assetLoader?.createAsset(bytes) ?: run {
                    Log.w(TAG, "createAsset null → cubo")
                    buildTestCube(eng)
                    return@post
                }
                // Carica risorse sincrono
                resourceLoader?.loadResources(newAsset)
                newAsset.releaseSourceData()
                scene?.addEntities(newAsset.entities)
                asset = newAsset
                // Dimensione massima del bounding box per normalizzazione scale fit-to-face
                try {
                    // Example: half extents of (0.1, 0.15, 0.12) give mx = 0.3. With faceSize 0.3
                    // and scale3d 1, applyPose() then draws the model at scale 1.0.
                    val bb = newAsset.boundingBox
                    val hx = bb.halfExtent
                    val mx = Math.max(hx[0], Math.max(hx[1], hx[2])) * 2f  // dimensione approx
                    modelSize = if (mx > 1e-4f) mx else 1f
                } catch (_: Throwable) { modelSize = 1f }
                modelReady = true
                Log.d(TAG, "GLB caricato: ${f.name} entities=${newAsset.entities.size} modelSize=$modelSize")
            } catch (t: Throwable) {
                // Any failure after clearAsset() leaves asset null. buildTestCube() only clears
                // modelReady, so no model is shown.
                Log.e(TAG, "loadModel FAIL → cubo", t)
                engine?.let { buildTestCube(it) }
            }
        }
    }

    /**
     * Carica un GLB "head occluder" (testa solida che entra nel
     * z-buffer ma non scrive color), una sola volta.
     *
     * Diverso da loadModel: il caller fornisce i bytes già letti dall'app.
     * Materiali impostati con colorWrite=false + depth write attivo.
     * La head sparisce dal color buffer ma riempie il depth buffer per
     * occlusion automatica del modello principale.
     */
    fun loadHeadOccluder(bytes: ByteArray, tessellation: ByteArray? = null) {
        handler.post {
            try {
                val eng = engine ?: return@post
                // The occluder is loaded at most once per renderer. A second call returns here
                // even if its bytes differ, and any tessellation passed with it is ignored.
                if (occAsset != null) return@post  // già caricato
                // gltfio is given a direct buffer, so the heap array is copied into one. rewind()
                // moves the position back to 0 so that the whole array is read.
                val direct = ByteBuffer.allocateDirect(bytes.size)
                    .order(ByteOrder.nativeOrder())
                direct.put(bytes); direct.rewind()
                val newAsset = assetLoader?.createAsset(direct) ?: run {
                    Log.w(TAG, "occluder createAsset null"); return@post
                }
                resourceLoader?.loadResources(newAsset)
                newAsset.releaseSourceData()
                // Imposta DepthWrite + ColorWrite(false), priority 0, niente ombre.
                val rm = eng.renderableManager
                for (e in newAsset.entities) {
                    if (!rm.hasComponent(e)) continue
                    val ri = rm.getInstance(e)
                    // Priority 0 is the front of Filament's 0..7 draw-order range, so this
                    // depth-only head is drawn ahead of primitives left at the default priority.
                    rm.setPriority(ri, 0)
                    rm.setCastShadows(ri, false)
                    rm.setReceiveShadows(ri, false)
                    val nPrim = rm.getPrimitiveCount(ri)
                    for (pi in 0 until nPrim) {
                        val mi = rm.getMaterialInstanceAt(ri, pi)
                        // With colour writes off and depth writes on, the head is invisible but
                        // still hides any model fragment that lies behind it.
                        mi.setColorWrite(false)
                        mi.setDepthWrite(true)
                        // Only the first primitive's material is kept for the face mesh, although
                        // the loop still changes the settings on every primitive.
                        if (occMaterialInstance == null) occMaterialInstance = mi
                    }
                }
                scene?.addEntities(newAsset.entities)
                occAsset = newAsset
                Log.d(TAG, "Head occluder caricato (${newAsset.entities.size} entities)")
                // Face-mesh occluder dinamico (468 vertici deformabili)
                if (tessellation != null) buildFaceOccluder(eng, tessellation)
            } catch (t: Throwable) {
                Log.e(TAG, "loadHeadOccluder FAIL", t)
            }
        }
    }

    /**
     * Face-mesh occluder dinamico.
     * Crea VertexBuffer (positions float3 × 468) + IndexBuffer (USHORT)
     * + renderable riusando il material colorWrite=false+depthWrite=true
     * dell'head occluder.
     */
    private fun buildFaceOccluder(eng: Engine, tessellation: ByteArray) {
        try {
            val mat = occMaterialInstance ?: run {
                Log.w(TAG, "faceOccluder: no material"); return
            }
            // Each index takes two bytes, so this value is the index count, and the log below
            // divides it by 3 to report triangles. The indices must address vertices 0..467.
            val numIndices = tessellation.size / 2  // numero di indici USHORT
            // Fixed to the landmark count that renderFrame() uploads: 468 × 3 floats = 1404.
            val numVerts = 468
            // Vertex buffer con 1 attribute POSITION float3 (12 byte/vertex)
            val vb = VertexBuffer.Builder()
                .bufferCount(1)
                .vertexCount(numVerts)
                .attribute(
                    VertexBuffer.VertexAttribute.POSITION,
                    0,
                    VertexBuffer.AttributeType.FLOAT3,
                    0, 12
                )
                .build(eng)
            // Buffer iniziale vuoto (zeros) — aggiornato dai landmarks
            val initBuf = ByteBuffer.allocateDirect(numVerts * 12)
                .order(ByteOrder.nativeOrder())
            // Freshly allocated direct memory is zero-filled, so every vertex starts at the
            // origin. All triangles are then degenerate and nothing is drawn until the first
            // landmarks arrive.
            vb.setBufferAt(eng, 0, initBuf)
            // Index buffer USHORT
            val ib = IndexBuffer.Builder()
                .indexCount(numIndices)
                .bufferType(IndexBuffer.Builder.IndexType.USHORT)
                .build(eng)
            // The bytes are copied exactly as given, so the tessellation must already hold
            // little-endian 16-bit indices.
            val ibBuf = ByteBuffer.allocateDirect(tessellation.size)
                .order(ByteOrder.LITTLE_ENDIAN)
            ibBuf.put(tessellation); ibBuf.rewind()
            ib.setBuffer(eng, ibBuf)
            // Crea entity renderable
            val e = EntityManager.get().create()
            // applyPose() never sets a transform on this entity, so landmark coordinates are used
            // directly as world positions. The fixed unit bounding box has no effect because
            // culling is turned off.
            RenderableManager.Builder(1)
                .boundingBox(Box(0f, 0f, 0f, 1f, 1f, 1f))
                .geometry(0, RenderableManager.PrimitiveType.TRIANGLES, vb, ib)
                .material(0, mat)
                .culling(false) .castShadows(false).receiveShadows(false)
                .priority(0)
                .build(eng, e)
            scene?.addEntity(e)
            // These fields are stored only after every step has succeeded. renderFrame() starts
            // updating the mesh as soon as faceOccVb is non-null.
            faceOccEntity = e; faceOccVb = vb; faceOccIb = ib
            Log.d(TAG, "Face-mesh occluder pronto (tris=${numIndices / 3})")
        } catch (t: Throwable) {
            Log.e(TAG, "buildFaceOccluder FAIL", t)
        }
    }

    /**
     * Salva i 468 landmarks volto (x,y,z) nel campo volatile.
     * Il render loop li copia così come sono nel vertex buffer del face-occluder.
     * Pattern thread-safe: caller chiama setFaceLandmarks ovunque, ciclo render legge.
     */
    fun setFaceLandmarks(arr: FloatArray) {
        // Stores a reference, not a copy. The caller must not modify the array after passing it,
        // or a frame may upload values that are only partly written.
        faceLmArr = arr  // reference atomic
    }

    /**
     * Memorizza la pose corrente (posizione, rotazioni in radianti, faceSize)
     * usata da applyPose. faceSize <= 0 mantiene il valore precedente.
     */
    fun setPose(px: Float, py: Float, pz: Float, rx: Float, ry: Float, rz: Float, faceSize: Float) {
        // Only stores the values. The next renderFrame() on the handler thread applies them, at
        // most about one 40 ms loop period later.
        curPx = px; curPy = py; curPz = pz
        curRx = rx; curRy = ry; curRz = rz
        // A non-positive size would give a zero or negative scale in applyPose(), so the last
        // valid size is kept instead.
        if (faceSize > 0f) curFaceSize = faceSize
        hasPose = true
    }

    /**
     * Calibrazione 3D: scale (<= 0 → 1), offset di posizione,
     * offset di rotazione e rotazioni base (in radianti).
     */
    fun setCalib3d(
        s: Float, ox: Float, oy: Float, oz: Float,
        rox: Float, roy: Float, roz: Float,
        brx: Float, bry: Float, brz: Float
    ) {
        // A non-positive scale falls back to 1 instead of collapsing or mirroring the model.
        scale3d = if (s > 0f) s else 1f
        off3dX = ox; off3dY = oy; off3dZ = oz
        roff3dX = rox; roff3dY = roy; roff3dZ = roz
        // Base rotations act in model space, before the tracked rotation; see the matrix order in
        // applyPose().
        br3dX = brx; br3dY = bry; br3dZ = brz
    }

    /** Abilita/disabilita modalità "casco" — il modello 3D viene posizionato
     *  più in alto rispetto al volto. */
    fun setHelmetMode(enabled: Boolean) { helmetMode = enabled }

    /**
     * Regola intensità luce maschera 3D.
     * @param mult 0.1-5.0 — moltiplicatore intensità delle luci.
     *             1.0 = neutrale (default).
     */
    fun setLightIntensity(mult: Float) {
        // Out-of-range values are clamped; for example, 8 becomes 5 and 0 becomes 0.1, so the
        // lights are never switched off entirely.
        lightMult = mult.coerceIn(0.1f, 5f)
        handler.post {
            val eng = engine ?: return@post
            try {
                val lightManager = eng.lightManager
                // Entities that are still 0 were never created and are skipped. getInstance
                // returns 0 for an entity without a light component, which the second check skips.
                listOf(lightEntity to 110000f, lightEntity2 to 70000f, lightEntity3 to 70000f).forEach { (ent, base) ->
                    if (ent == 0) return@forEach
                    val li = lightManager.getInstance(ent)
                    if (li != 0) lightManager.setIntensity(li, base * lightMult)
                }
                indirectLight?.setIntensity(50000f * lightMult)
            } catch (t: Throwable) {
                Log.w(TAG, "setLightIntensity fail", t)
            }
        }
    }

    /** Rimuove il modello corrente. */
    fun clearModel() {
        // Posted, so it runs after any loadModel() queued earlier. A later loadModel() builds a
        // new asset again.
        handler.post {
            engine?.let { clearAsset(it) }
            modelReady = false
        }
    }

    // ── Render frame ────────────────────────────────────────────────────
    private fun renderFrame() {
        // Returns without drawing until both init() and setRenderSurface() have completed on this
        // thread.
        val eng = engine ?: return
        val r = renderer ?: return
        val v = view ?: return
        val sc = swapChain ?: return
        try {
            applyPose(eng)
            // Push face landmarks live al vertex buffer del face-occluder.
            // Reuse FloatBuffer persistente (no allocation per frame → no GC pause).
            // 468 landmarks × 3 floats (xyz) = 1404 floats. Riutilizza buffer se capacità sufficiente.
            val arr = faceLmArr
            val vb = faceOccVb
            // Arrays shorter than 1404 floats are not consumed and stay pending until replaced.
            // Longer arrays are accepted, but only their first 1404 floats are used.
            if (arr != null && vb != null && arr.size >= 1404) {
                var db = faceLmBuf
                if (db == null || db.capacity() < arr.size) {
                    // Sized at 4 bytes per float for the whole array, and in native byte order as
                    // the float vertex data requires.
                    db = ByteBuffer.allocateDirect(arr.size * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer()
                    faceLmBuf = db
                }
                db.clear()
                // Copies the xyz triplets in landmark order. This order must match the vertex
                // numbering used by the tessellation indices.
                db.put(arr, 0, 1404)
                // flip, not rewind: the limit falls to 1404, so a longer array's buffer uploads
                // only the 468 vertices.
                db.flip()
                vb.setBufferAt(eng, 0, db)
                faceLmArr = null  // consumato
            }
            // beginFrame returns false when Filament wants this frame skipped. render and endFrame
            // are then not called, and the loop tries again 40 ms later.
            if (r.beginFrame(sc, System.nanoTime())) {
                r.render(v)
                r.endFrame()
            }
        } catch (t: Throwable) {
            Log.e(TAG, "renderFrame FAIL", t)
        }
    }

    /**
     * Aggiorna il transform del modello 3D (e dell'head occluder) dalla pose corrente.
     * Senza pose il modello resta al centro a scala fissa e l'occluder viene ridotto
     * a dimensione quasi nulla.
     */
    private fun applyPose(eng: Engine) {
        // Nothing is placed until a model is loaded, and the head occluder is not updated in that
        // case either.
        val a = asset ?: return
        val tm = eng.transformManager
        val ti = tm.getInstance(a.root)
        // 0 is the invalid instance value, returned when the root entity has no transform
        // component.
        if (ti == 0) return  // entity non in transform manager? skip
        val mat = FloatArray(16)
        if (hasPose) {
            val sz = curFaceSize
            // In modalità casco il modello sale di 0.18×faceSize.
            val helmetLift = if (helmetMode) 0.18f * sz else 0f
            // In helmet mode the Z offset is scaled by face size and clamped to -2..1, then moved
            // back by a further 0.12 face sizes. Otherwise the offset is added unscaled and
            // clamped to -1..0.4.
            val pz3d = if (helmetMode) {
                curPz + off3dZ.coerceIn(-2f, 1f) * sz - 0.12f * sz
            } else {
                curPz + off3dZ.coerceIn(-1f, 0.4f)
            }
            // Compensazione prospettica: la posizione X/Y scala con la distanza dalla camera.
            val persp = (CAMERA_DISTANCE - pz3d) / CAMERA_DISTANCE
            val px3d = (curPx + off3dX * sz) * persp
            val py3d = (curPy + off3dY * sz + helmetLift) * persp
            // Example: sz 0.3, modelSize 0.2 and scale3d 1.5 give finalS = 1.5 × 1.5 = 2.25.
            val finalS = (if (modelSize > 0f) sz / modelSize else sz) * scale3d
            // Each rotateM and scaleM post-multiplies the matrix. Vertices are therefore scaled
            // first, then turned by the base rotations (Z, Y, X), then by the tracked-plus-offset
            // rotations (Z, Y, X), and translated last.
            Matrix.setIdentityM(mat, 0)
            Matrix.translateM(mat, 0, px3d, py3d, pz3d)
            Matrix.rotateM(mat, 0, Math.toDegrees((curRx + roff3dX).toDouble()).toFloat(), 1f, 0f, 0f)
            Matrix.rotateM(mat, 0, Math.toDegrees((curRy + roff3dY).toDouble()).toFloat(), 0f, 1f, 0f)
            Matrix.rotateM(mat, 0, Math.toDegrees((curRz + roff3dZ).toDouble()).toFloat(), 0f, 0f, 1f)
            Matrix.rotateM(mat, 0, Math.toDegrees(br3dX.toDouble()).toFloat(), 1f, 0f, 0f)
            Matrix.rotateM(mat, 0, Math.toDegrees(br3dY.toDouble()).toFloat(), 0f, 1f, 0f)
            Matrix.rotateM(mat, 0, Math.toDegrees(br3dZ.toDouble()).toFloat(), 0f, 0f, 1f)
            Matrix.scaleM(mat, 0, finalS, finalS, finalS)
        } else {
            // Without a pose, the model is centred at the origin and sized as if the face were 0.3
            // across.
            val sz = if (modelSize > 0f) (0.3f / modelSize) else 0.3f
            val finalS = sz * scale3d
            Matrix.setIdentityM(mat, 0)
            Matrix.scaleM(mat, 0, finalS, finalS, finalS)
        }
        tm.setTransform(ti, mat)
        // Head occluder: segue la pose del volto senza la calibrazione del modello.
        val occ = occAsset
        if (occ != null) {
            val oti = tm.getInstance(occ.root)
            if (oti != 0) {
                val occMat = FloatArray(16)
                Matrix.setIdentityM(occMat, 0)
                if (hasPose) {
                    val sz = curFaceSize
                    // The occluder sits 0.1 face sizes further from the camera and 0.02 higher,
                    // with a different scale on each axis. Example: sz 0.3 gives oz = curPz - 0.03
                    // and a scale of (0.3, 0.375, 0.285).
                    val oz = curPz - 0.1f * sz
                    val persp = (CAMERA_DISTANCE - oz) / CAMERA_DISTANCE
                    Matrix.translateM(occMat, 0, curPx * persp, (curPy + 0.02f * sz) * persp, oz)
                    Matrix.rotateM(occMat, 0, Math.toDegrees(curRx.toDouble()).toFloat(), 1f, 0f, 0f)
                    Matrix.rotateM(occMat, 0, Math.toDegrees(curRy.toDouble()).toFloat(), 0f, 1f, 0f)
                    Matrix.rotateM(occMat, 0, Math.toDegrees(curRz.toDouble()).toFloat(), 0f, 0f, 1f)
                    Matrix.scaleM(occMat, 0, 1.0f * sz, 1.25f * sz, sz * 0.95f)
                } else {
                    // The occluder is shrunk almost to nothing rather than removed, so it cannot
                    // hide the centred model while no pose exists.
                    Matrix.scaleM(occMat, 0, 0.0001f, 0.0001f, 0.0001f)
                }
                tm.setTransform(oti, occMat)
            }
        }
    }

    private fun buildTestCube(eng: Engine) {
        // Nessun cubo di test: la scena resta senza modello.
        Log.w(TAG, "buildTestCube: nessun modello (placeholder)")
        modelReady = false
    }

    /**
     * Only resets the field when no asset is loaded. Errors from removal or destruction are
     * swallowed, so that the caller's load or teardown still continues.
     */
    private fun clearAsset(eng: Engine) {
        asset?.let { a ->
            try { scene?.removeEntities(a.entities) } catch (_: Throwable) {}
            try { assetLoader?.destroyAsset(a) } catch (_: Throwable) {}
        }
        asset = null
    }

    fun destroy() {
        // Cleared before posting, so a renderLoop tick already in the queue returns at once. No
        // frame is drawn once teardown has started.
        running = false
        handler.post {
            try {
                val eng = engine ?: return@post
                clearAsset(eng)
                // Assets, the face-mesh buffers and the swap chain are released before the view,
                // the scene and finally the engine itself, which they all depend on.
                occAsset?.let { a ->
                    try { scene?.removeEntities(a.entities) } catch (_: Throwable) {}
                    try { assetLoader?.destroyAsset(a) } catch (_: Throwable) {}
                }
                occAsset = null
                // Face-occluder dinamico
                if (faceOccEntity != 0) {
                    try { scene?.removeEntity(faceOccEntity) } catch (_: Throwable) {}
                    try { eng.destroyEntity(faceOccEntity) } catch (_: Throwable) {}
                    faceOccEntity = 0
                }
                faceOccVb?.let { try { eng.destroyVertexBuffer(it) } catch (_: Throwable) {} }
                faceOccVb = null
                faceOccIb?.let { try { eng.destroyIndexBuffer(it) } catch (_: Throwable) {} }
                faceOccIb = null
                swapChain?.let { eng.destroySwapChain(it) }
                swapChain = null
                try { resourceLoader?.asyncCancelLoad() } catch (_: Throwable) {}
                // The loaders and the material provider go after the assets they made, and the
                // renderer before the engine.
                resourceLoader?.destroy()
                assetLoader?.destroy()
                materialProvider?.let { it.destroyMaterials(); it.destroy() }
                renderer?.let { eng.destroyRenderer(it) }
                view?.let { eng.destroyView(it) }
                scene?.let { eng.destroyScene(it) }
                if (cameraEntity != 0) eng.destroyCameraComponent(cameraEntity)
                if (lightEntity != 0) eng.destroyEntity(lightEntity)
                if (lightEntity2 != 0) eng.destroyEntity(lightEntity2)
                if (lightEntity3 != 0) eng.destroyEntity(lightEntity3)
                indirectLight?.let { try { eng.destroyIndirectLight(it) } catch (_: Throwable) {} }
                eng.destroy()
            } catch (t: Throwable) { Log.e(TAG, "destroy FAIL", t) }
            // Runs even if teardown threw, so the thread always ends. quitSafely lets messages
            // that are already due run first; blocks posted afterwards are never delivered, so the
            // instance cannot be reused.
            try { thread.quitSafely() } catch (_: Throwable) {}
        }
    }
}
