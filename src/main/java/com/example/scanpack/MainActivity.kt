/*
 * Runs the packing-station screen, where each record is either an express shipment (a scanned or
 * typed waybill plus photos) or an offline pickup (a customer name plus photos). Two child
 * activities feed it: the scan activity fills the waybill field and the capture activity adds
 * photos to the ShipmentViewModel. The view model's photo LiveData is the single list that the
 * gallery shows, and delete, drag-reorder and preview all act on it by position. currentMode
 * decides which fields are shown, which ones saveRecord checks and which mode string goes with the
 * record. Depending on a setting, saving takes a local-only path or an upload path, and the save
 * button stays disabled until that path calls back.
 */
package com.example.scanpack

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.scanpack.databinding.ActivityMainBinding
import com.example.scanpack.network.ApiClient
import java.io.File
import java.util.Locale

/**
 * 主界面 - 扫码打包台
 *
 * - 双模式：快递模式（扫码+摄影）/ 线下取货模式（摄影+客户名）
 * - 顶部Toast通知
 */
class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any setup method runs, because every setup method reads views
     * through it; onResume checks isInitialized before touching it.
     */
    private lateinit var binding: ActivityMainBinding
    /**
     * Scoped to this activity by viewModels(), so the photo list outlives configuration changes,
     * while currentMode and the form state here do not.
     */
    private val viewModel: ShipmentViewModel by viewModels()
    private lateinit var galleryAdapter: ImageGalleryAdapter
    /**
     * Null until setupGalleryRecyclerView creates it; the adapter's onDragStart lambda uses a safe
     * call, so a drag request before then does nothing.
     */
    private var itemTouchHelper: ItemTouchHelper? = null
    /**
     * Stays null until the constructor in onCreate returns; every use is a safe call.
     */
    private var tts: TextToSpeech? = null
    
    /**
     * applyMode and saveRecord test only for the literal "EXPRESS", so any other value is handled
     * as the offline mode.
     */
    private var currentMode: String = "EXPRESS" // EXPRESS 或 OFFLINE

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity is started; the result only triggers a toast and changes no state.
     */
    private val cameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            TopToast.show(this, "摄像头权限已允许", TopToast.Type.SUCCESS)
        } else {
            TopToast.show(this, "需要相机权限才能拍照", TopToast.Type.ERROR)
        }
    }

    // 扫码结果回调
    private val scanLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        try {
            // The waybill field is changed only for RESULT_OK with a non-blank "barcode_value"; a
            // cancelled or empty scan leaves what the user typed.
            if (result.resultCode == RESULT_OK) {
                val scannedValue = result.data?.getStringExtra("barcode_value")
                if (!scannedValue.isNullOrBlank()) {
                    binding.editWaybill.setText(scannedValue)
                    // QUEUE_FLUSH drops any speech still queued, so scanning quickly again cuts
                    // off the previous announcement.
                    tts?.speak("扫码成功", TextToSpeech.QUEUE_FLUSH, null, "scan_ok")
                    TopToast.show(this, getString(R.string.scan_success, scannedValue), TopToast.Type.SUCCESS)
                }
            }
        } catch (e: Exception) {
            // The exception is logged and swallowed, so a malformed result cannot crash the
            // screen.
            android.util.Log.e("MainActivity", "scanLauncher callback crash", e)
        }
    }

    // 拍照结果回调
    private val captureLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        try {
            if (result.resultCode == RESULT_OK) {
                // These three extras are parallel lists matched by index; only the paths list is
                // required.
                val photoPaths = result.data?.getStringArrayListExtra("photo_paths")
                val timestamps = result.data?.getLongArrayExtra("photo_timestamps")
                val hashes = result.data?.getStringArrayListExtra("photo_hashes")
                if (!photoPaths.isNullOrEmpty()) {
                    photoPaths.forEachIndexed { index, path ->
                        val realTimestamp = timestamps?.getOrNull(index) ?: System.currentTimeMillis()
                        val photoHash = hashes?.getOrNull(index)?.takeIf { it.isNotEmpty() }
                        viewModel.addPhoto(path, realTimestamp, photoHash)
                    }
                    TopToast.show(this, "已保存 ${photoPaths.size} 张照片", TopToast.Type.SUCCESS)
                }
            }
        } catch (e: Exception) {
            android.util.Log.e("MainActivity", "captureLauncher callback crash", e)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Initialisation is asynchronous, and the language and rate (1.5, faster than the normal
        // 1.0) are set only when it reports SUCCESS.
        tts = TextToSpeech(this) { status ->
            if (status == TextToSpeech.SUCCESS) {
                tts?.language = Locale.CHINESE
                tts?.setSpeechRate(1.5f)
            }
        }

        // 初始化服务器地址
        val savedUrl = SettingsManager.getServerUrl(this)
        // The stored server URL is applied before any save can start, so uploads from this screen
        // use it.
        ApiClient.updateBaseUrl(savedUrl)

        // checkCameraPermission may write textStatus, but applyMode in setupModeToggle runs right
        // after it and sets textStatus again.
        checkCameraPermission()
        setupModeToggle()
        setupGalleryRecyclerView()
        setupBottomNav()

        binding.buttonSettings.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        binding.buttonCapture.setOnClickListener {
            animateButtonClick(binding.buttonCapture)
            val intent = Intent(this, CameraCaptureActivity::class.java)
            captureLauncher.launch(intent)
        }

        binding.buttonScan.setOnClickListener {
            animateButtonClick(binding.buttonScan)
            val intent = Intent(this, CameraScanActivity::class.java)
            scanLauncher.launch(intent)
        }

        binding.buttonSave.setOnClickListener {
            animateButtonClick(binding.buttonSave)
            saveRecord()
        }

        // Every change to the photo list, including adds, deletes and moves, reaches the adapter
        // and the counter only through this observer.
        viewModel.photos.observe(this) { photos ->
            updateGallery(photos)
        }
    }

    private fun setupModeToggle() {
        // The screen always starts in express mode, so after the activity is recreated the mode
        // resets even though the photos survive in the view model.
        applyMode("EXPRESS")
        
        binding.modeExpress.setOnClickListener {
            // Clicking the tab that is already active is ignored, so the status text is not reset
            // and the animation does not replay.
            if (currentMode != "EXPRESS") {
                animateButtonClick(binding.modeExpress)
                applyMode("EXPRESS")
            }
        }
        
        binding.modeOffline.setOnClickListener {
            if (currentMode != "OFFLINE") {
                animateButtonClick(binding.modeOffline)
                applyMode("OFFLINE")
            }
        }
    }

    private fun applyMode(mode: String) {
        currentMode = mode
        if (mode == "EXPRESS") {
            binding.modeExpress.background = getDrawable(R.drawable.mode_tab_selected)
            binding.modeExpress.setTextColor(Color.WHITE)
            binding.modeOffline.background = getDrawable(R.drawable.mode_tab_unselected)
            // The ARGB literal is a Long in Kotlin, so toInt() is needed to pass it as a colour
            // int.
            binding.modeOffline.setTextColor(0xFF666666.toInt())
            
            binding.waybillCard.visibility = View.VISIBLE
            binding.buttonScan.visibility = View.VISIBLE
            binding.customerCard.visibility = View.GONE
            binding.textStatus.text = getString(R.string.status_ready)
        } else {
            binding.modeOffline.background = getDrawable(R.drawable.mode_tab_selected)
            binding.modeOffline.setTextColor(Color.WHITE)
            binding.modeExpress.background = getDrawable(R.drawable.mode_tab_unselected)
            binding.modeExpress.setTextColor(0xFF666666.toInt())
            
            binding.waybillCard.visibility = View.GONE
            binding.buttonScan.visibility = View.GONE
            binding.customerCard.visibility = View.VISIBLE
            binding.textStatus.text = "线下取货模式，请拍摄产品细节照片"
        }
    }

    private fun setupGalleryRecyclerView() {
        // Gets only the current snapshot; later lists arrive through updateGallery from the
        // observer. Delete and preview use the adapter position as the index into the view model
        // list.
        galleryAdapter = ImageGalleryAdapter(
            items = viewModel.photos.value ?: emptyList(),
            onDeleteClick = { position ->
                viewModel.removePhoto(position)
                TopToast.show(this, getString(R.string.photo_deleted), TopToast.Type.INFO)
            },
            onPhotoClick = { position -> showPhotoPreview(position) },
            onDragStart = { viewHolder ->
                itemTouchHelper?.startDrag(viewHolder)
            }
        )

        binding.photoRecycler.apply {
            layoutManager = LinearLayoutManager(this@MainActivity, LinearLayoutManager.HORIZONTAL, false)
            adapter = galleryAdapter
        }

        // 拖拽排序
        val callback = object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT or ItemTouchHelper.UP or ItemTouchHelper.DOWN,
            0
        ) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                // The move is applied to the view model's list instead of the adapter. Returning
                // true tells ItemTouchHelper that the move happened, and the observer then pushes
                // the new order to the adapter.
                val fromPos = viewHolder.bindingAdapterPosition
                val toPos = target.bindingAdapterPosition
                viewModel.movePhoto(fromPos, toPos)
                return true
            }
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
            // With long-press drag off, a drag starts only when the adapter calls onDragStart,
            // which forwards to startDrag.
            override fun isLongPressDragEnabled(): Boolean = false
        }

        itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper?.attachToRecyclerView(binding.photoRecycler)
    }

    private fun updateGallery(photos: List<GalleryItem>) {
        galleryAdapter.updateItems(photos)
        binding.photoCounter.text = getString(R.string.photo_count, photos.size)

        // 极简计数跳动动画
        if (photos.isNotEmpty()) {
            // The counter pulses to 1.1x over 150 ms and back over 150 ms; there is no pulse when
            // the list becomes empty.
            binding.photoCounter.animate()
                .scaleX(1.1f).scaleY(1.1f)
                .setDuration(150)
                .withEndAction {
                    binding.photoCounter.animate()
                        .scaleX(1f).scaleY(1f)
                        .setDuration(150)
                        .start()
                }
                .start()
        }
    }

    /**
     * 全屏照片预览 - 点击照片时放大查看
     */
    private fun showPhotoPreview(position: Int) {
        // The position is checked against the current list, and the method returns silently if the
        // item or its file is gone, for example after a delete.
        val photos = viewModel.photos.value ?: return
        val item = photos.getOrNull(position) ?: return
        val file = File(item.path)
        if (!file.exists()) return

        val dialog = android.app.Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val imageView = android.widget.ImageView(this).apply {
            // The file is decoded from its path each time the preview opens; tapping the image
            // closes the dialog.
            setImageBitmap(BitmapFactory.decodeFile(item.path))
            scaleType = android.widget.ImageView.ScaleType.FIT_CENTER
            setOnClickListener { dialog.dismiss() }
        }
        dialog.setContentView(imageView)
        dialog.window?.apply {
            setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT)
            setGravity(android.view.Gravity.CENTER)
        }
        dialog.show()
    }

    private fun checkCameraPermission() {
        when {
            // The branches are tried in order: if already granted, show the ready status; if a
            // rationale is due, show a warning and then request; otherwise request directly.
            ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED -> {
                binding.textStatus.text = getString(R.string.status_ready)
            }
            shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) -> {
                TopToast.show(this, "请允许相机权限以拍照上传产品细节。", TopToast.Type.WARNING)
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            }
            else -> {
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            }
        }
    }

    private fun animateButtonClick(view: View) {
        // The press effect shrinks the view to 0.95x for 100 ms and then restores it over another
        // 100 ms.
        view.animate().scaleX(0.95f).scaleY(0.95f).setDuration(100)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .withEndAction {
                view.animate().scaleX(1f).scaleY(1f).setDuration(100)
                    .setInterpolator(AccelerateDecelerateInterpolator())
                    .start()
            }.start()
    }

    private fun saveRecord() {
        val isExpress = currentMode == "EXPRESS"
        // Offline records get a generated key made of "OFFLINE_" plus the current epoch
        // milliseconds, and the customer name is read only in offline mode; express records send
        // an empty name.
        val waybillNo = if (isExpress) binding.editWaybill.text.toString().trim() else "OFFLINE_${System.currentTimeMillis()}"
        val customerName = if (!isExpress) binding.editCustomer.text.toString().trim() else ""
        val goodsNote = binding.editProduct.text.toString().trim()
        val notes = binding.editNote.text.toString().trim()
        // toList() makes a copy, so photo changes made while a save is running do not alter the
        // list being saved.
        val photos = viewModel.photos.value?.toList() ?: emptyList()

        // 校验
        if (isExpress && waybillNo.isEmpty()) {
            AlertDialog.Builder(this).setTitle("提示").setMessage("请填写运单号或条码").setPositiveButton("确定", null).show()
            return
        }
        if (!isExpress && customerName.isEmpty()) {
            AlertDialog.Builder(this).setTitle("提示").setMessage(getString(R.string.customer_required)).setPositiveButton("确定", null).show()
            return
        }
        if (photos.isEmpty()) {
            AlertDialog.Builder(this).setTitle("提示").setMessage("请先拍摄产品细节照片").setPositiveButton("确定", null).show()
            return
        }

        val isCloudMode = SettingsManager.isCloudStorageEnabled(this)

        // Disabled to prevent duplicate saves; both save paths re-enable it in their callbacks.
        binding.buttonSave.isEnabled = false
        if (isCloudMode) {
            binding.uploadProgressLayout.visibility = View.VISIBLE
            // The maximum is one more than the photo count, so 3 photos give a maximum of 4; the
            // actual values come from onProgress.
            binding.uploadProgressBar.max = photos.size + 1
            binding.uploadProgressBar.progress = 0
            binding.uploadProgressText.text = getString(R.string.uploading_photo, 0, photos.size)
            AppLogger.i("Main", "开始上传: $waybillNo, 类型: $currentMode, 照片${photos.size}张")

            viewModel.saveAndUploadShipment(
                waybillNo, goodsNote, notes, photos, currentMode, customerName,
                onProgress = { current, total ->
                    binding.uploadProgressBar.progress = current
                    binding.uploadProgressText.text = getString(R.string.uploading_photo, current, total)
                },
                callback = { success, message ->
                    binding.uploadProgressLayout.visibility = View.GONE
                    binding.buttonSave.isEnabled = true
                    if (success) {
                        AppLogger.i("Main", "上传成功: $waybillNo")
                        TopToast.show(this, message, TopToast.Type.SUCCESS)
                        binding.editWaybill.text?.clear()
                        binding.editCustomer.text?.clear()
                        binding.editProduct.text?.clear()
                        binding.editNote.text?.clear()
                    } else {
                        // On failure the form fields are kept so the user can retry without
                        // retyping.
                        AppLogger.w("Main", "上传失败(已存本地): $waybillNo, $message")
                        TopToast.show(this, message, TopToast.Type.WARNING)
                    }
                }
            )

        } else {
            AppLogger.i("Main", "本地保存: $waybillNo, 类型: $currentMode")
            // The local path has no progress UI. Failure shows an error toast and keeps the
            // fields, and success clears them the same way as the upload path.
            viewModel.saveShipment(
                waybillNo, goodsNote, notes, photos, currentMode, customerName
            ) { success, message ->
                binding.buttonSave.isEnabled = true
                TopToast.show(this, message, if (success) TopToast.Type.SUCCESS else TopToast.Type.ERROR)
                if (success) {
                    binding.editWaybill.text?.clear()
                    binding.editCustomer.text?.clear()
                    binding.editProduct.text?.clear()
                    binding.editNote.text?.clear()
                }
            }
        }
    }

    private fun setupBottomNav() {
        // The scan tab is selected before the listener is attached, so this call does not trigger
        // navigation.
        binding.bottomNav.selectedItemId = R.id.nav_scan
        binding.bottomNav.setOnItemSelectedListener { item ->
            when (item.itemId) {
                // Reselecting the current screen only consumes the event.
                R.id.nav_scan -> true
                R.id.nav_records -> {
                    startActivity(Intent(this, LocalRecordsActivity::class.java).apply {
                        // CLEAR_TOP with REORDER_TO_FRONT brings an existing instance forward
                        // instead of stacking a new one, and overridePendingTransition(0, 0) makes
                        // the switch look like a tab change.
                        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    })
                    @Suppress("DEPRECATION")
                    overridePendingTransition(0, 0)
                    true
                }
                R.id.nav_settings -> {
                    startActivity(Intent(this, SettingsActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    })
                    @Suppress("DEPRECATION")
                    overridePendingTransition(0, 0)
                    true
                }
                else -> false
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Coming back from another tab leaves that tab highlighted, so the scan tab is selected
        // again here; the guard covers the case where binding is not yet set.
        if (::binding.isInitialized) binding.bottomNav.selectedItemId = R.id.nav_scan
    }

    override fun onDestroy() {
        // stop() ends any speech in progress, and shutdown() then releases the engine before the
        // activity goes away.
        tts?.stop()
        tts?.shutdown()
        super.onDestroy()
    }
}
