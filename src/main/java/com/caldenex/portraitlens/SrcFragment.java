/*
 * Lets the user pick a source photo from the camera or the gallery, builds a screen-sized and
 * correctly rotated copy of it plus a uniform single-channel mask on storage, and shows the copy
 * in a zoomable view on the first pager page. A button click starts a camera or picker activity,
 * and onActivityResult turns the result into a file or content Uri. createNewImageSet then records
 * the rotation and starts CreateNewImageSetTask, whose onPostExecute displays the saved copy,
 * rebuilds the save-size lists and asks the mask page to build its image. State is shared through
 * MainActivity fields such as scaleOrigin, the mini bitmap size and the hint flag. A chain of hint
 * dialogs, added only while page 0 is current, guides the first load and can lock paging and the
 * action bar.
 */
package com.caldenex.portraitlens;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

public class SrcFragment extends Fragment implements View.OnClickListener {

	MainActivity mainactivity;

	/**
	 * Set once the saved thumbnail has been shown; initFragment and onViewCreated reload the last
	 * image only while it is false, so a retained instance does not load it twice.
	 */
	public boolean srcImageCreated = false;
	/**
	 * The user's own action bar choice, toggled by a single tap; kept apart from the forced hiding
	 * during hint step 2 so that choice can be restored afterwards.
	 */
	private boolean hideSrcABS = false;
	/**
	 * False while the image is zoomed in, so later restores bring paging back to the zoom state
	 * instead of simply enabling it.
	 */
	private boolean canPaging = true;

	/**
	 * Request codes for startActivityForResult; only the camera and gallery codes are sent and
	 * matched in this class.
	 */
	static final int PREFERENCES_INTENT_CALLED = 0;
	static final int CAMERA_INTENT_CALLED = 1;
	static final int GALLERY_INTENT_CALLED = 2;
	static final int GALLERY_KITKAT_INTENT_CALLED = 3;

	ImageViewTouch ivSrcImage;
	Button btnCameraIntent, btnGalleryIntent;
	ImageButton btnShowHint;

	/**
	 * Applies the tap-toggled choice; also used to undo the bar hiding forced during hint step 2.
	 */
	private void setActionBarVisible() {
		mainactivity.setActionBarVisible(!hideSrcABS);
	}

	/**
	 * Установка параметров окна и инициализация интерфейсных элементов фрагмента
	 */
	public void initFragment() {
		// Paging and the action bar belong to the activity, so this page reapplies its own saved
		// state for both.
		mainactivity.mPager.setPagingEnabled(canPaging);
		setActionBarVisible();

		// setPhotoToImageView sets srcImageCreated on success, so the last image is loaded at most
		// once per instance.
		if (!srcImageCreated) {
			if (mainactivity.startAppWithLastImage)
				setPhotoToImageView(true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.src_fragment, container, false);
		
		// Keeps this instance and its fields across configuration changes; the views are still
		// rebuilt, which is why onViewCreated binds them again.
		setRetainInstance(true);
		
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The host must be MainActivity or the cast throws; all shared state is reached through
		// this reference.
		mainactivity = (MainActivity) getActivity();

		ivSrcImage = (ImageViewTouch) view.findViewById(R.id.ivSrcImage);
		ivSrcImage.setDisplayType(mainactivity.IMAGE_VIEW_DISPLAY_TYPE);

		btnCameraIntent = (Button) view.findViewById(R.id.camera_btn);
		if (!mainactivity.cameraExist)
			btnCameraIntent.setEnabled(false);
		btnGalleryIntent = (Button) view.findViewById(R.id.gallery_btn);
		btnShowHint = (ImageButton) view.findViewById(R.id.btnShowHint);

		btnCameraIntent.setOnClickListener(this);
		btnGalleryIntent.setOnClickListener(this);
		btnShowHint.setOnClickListener(this);

		// The hint button image is set before the hint chain may start at step 1.
		setShowHintBtn();
		if (mainactivity.showHint)
			showDialogStep_1();

		if (!srcImageCreated) {
			if (mainactivity.startAppWithLastImage)
				setPhotoToImageView(true);
		}

		// Zooming past 1 locks the pager so pans are not taken as page swipes; at scale 1 or below
		// paging reopens only when hints are off, because the hint dialogs manage paging
		// themselves. canPaging records the outcome for later restores.
		ivSrcImage.setScaleImageListener(new ImageViewTouch.OnScaleImageListener() {
			@Override
			public void onScaleImageConfirmed(float result) {
				if (result > 1) {
					// disable ViewPager swipes
					mainactivity.mPager.setPagingEnabled(false);
					canPaging = false;
				} else if (!mainactivity.showHint) {
					// enable ViewPager swipes
					mainactivity.mPager.setPagingEnabled(true);
					canPaging = true;
				}
			}
		});

		ivSrcImage
				.setSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {

					@Override
					public void onSingleTapConfirmed() {
						// Taps are ignored while hints are on, so they cannot undo the bar hidden
						// by step 2.
						if (!mainactivity.showHint) {
							hideSrcABS = !hideSrcABS;
							setActionBarVisible();
						}
					}
				});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.camera_btn:
			shotPhoto();
			break;

		case R.id.gallery_btn:
			loadPhoto();
			break;

		case R.id.btnShowHint:
			// Turning hints on restarts the chain at step 1; turning them off only changes the
			// button image.
			mainactivity.showHint = !mainactivity.showHint;
			setShowHintBtn();
			if (mainactivity.showHint)
				showDialogStep_1();

			break;

		}
	}

	/**
	 * Установка картинки на кнопку-подсказку (вкл/выкл)
	 */
	public void setShowHintBtn() {
		if (mainactivity.showHint)
			btnShowHint.setImageResource(R.drawable.hint_down);
		else
			btnShowHint.setImageResource(R.drawable.hint);
	}

	/**
	 * Включение или выключение контролов во время обучения
	 * 
	 * @param enableControls
	 */
	public void setControlsForTrainingDialogStep2(boolean enableControls) {
		// Disabling hides the bar directly without touching hideSrcABS, so enabling brings back
		// the user's earlier choice and the zoom-based paging lock.
		if (enableControls) {
			mainactivity.mPager.setPagingEnabled(canPaging);
			setActionBarVisible();
			btnShowHint.setEnabled(true);
		} else {
			mainactivity.mPager.setPagingEnabled(false);
			mainactivity.setActionBarVisible(false);
			btnShowHint.setEnabled(false);
		}
	}

	/**
	 * Показать диалог с инструкцией (шаг1)
	 */
	private void showDialogStep_1() {
		boolean showDialog = (mainactivity.mPager.getCurrentItem() == 0); // только
																			// вмкладке
																			// SrcFragment
		if (showDialog) {
			DialogFragment dlg = new TrainingDialogStep1();
			// Steps 1 and 3 are made non-cancelable; step 2 stays cancelable and handles the back
			// key itself.
			dlg.setCancelable(false);
			FragmentTransaction ft = mainactivity.getSupportFragmentManager()
					.beginTransaction();
			ft.add(dlg, "TrainingDialogStep1");
			// commitAllowingStateLoss avoids an exception when the activity state is already
			// saved, at the cost of the dialog possibly not appearing.
			ft.commitAllowingStateLoss();
		}
	}

	/**
	 * Показать диалог с инструкцией (шаг2)
	 */
	public void showDialogStep_2() {
		boolean showDialog = (mainactivity.mPager.getCurrentItem() == 0);
		if (showDialog) {
			DialogFragment dlg = new TrainingDialogStep2();
			FragmentTransaction ft = mainactivity.getSupportFragmentManager()
					.beginTransaction();
			ft.add(dlg, "TrainingDialogStep2");
			ft.commitAllowingStateLoss();
		}
	}

	/**
	 * Показать диалог с инструкцией (шаг3)
	 */
	private void showDialogStep_3() {
		boolean showDialog = (mainactivity.mPager.getCurrentItem() == 0);
		if (showDialog) {
			DialogFragment dlg = new TrainingDialogStep3();
			dlg.setCancelable(false);
			FragmentTransaction ft = mainactivity.getSupportFragmentManager()
					.beginTransaction();
			ft.add(dlg, "TrainingDialogStep3");
			ft.commitAllowingStateLoss();
		}
	}

	/**
	 * Сделать фото камерой
	 */
	private void shotPhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// Stored on the activity because the matching result only arrives later in
		// onActivityResult.
		mainactivity.shotFileName = new SimpleDateFormat("yyyyMMdd_HHmmss",
				Locale.getDefault()).format(new Date());
		File file = mainactivity.getSDPictureFile(mainactivity.shotFileName);
		// Without a target file the camera is not started and a toast is shown instead.
		if (file != null) {
			intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(file));
			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

			startActivityForResult(intent, CAMERA_INTENT_CALLED);
		} else {
			mainactivity.showToast(getResources().getString(
					R.string.warning_error_load_gallery));
		}

	}

	/**
	 * Загрузить фото из галереи
	 */
	private void loadPhoto() {
		// Below API 19 a GET_CONTENT chooser is used, local-only from API 11; newer devices pick
		// straight from external MediaStore images. Both report GALLERY_INTENT_CALLED, so
		// onActivityResult treats them alike.
		if (Build.VERSION.SDK_INT < 19) {
			Intent intent = new Intent();
			intent.setType("image/jpeg"); // Выбор только изображений
			if (Build.VERSION.SDK_INT > 10) {
				intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
			}
			intent.setAction(Intent.ACTION_GET_CONTENT);

			startActivityForResult(Intent.createChooser(intent,
					mainactivity.getResources()
							.getString(R.string.select_picture)),
					SrcFragment.GALLERY_INTENT_CALLED);
		} else {
			Intent intent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/jpeg"); // Выбор только изображений

			startActivityForResult(
					intent,
					SrcFragment.GALLERY_INTENT_CALLED);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed results are ignored without any message.
		if (resultCode == Activity.RESULT_OK) {
			Uri selectedImage = null;

			// With EXTRA_OUTPUT set, many camera apps return null data or data without a uri, so
			// the file named by shotFileName is used.
			if (requestCode == SrcFragment.CAMERA_INTENT_CALLED) {
				// Фото с камеры
				if (data != null && data.getData() != null)
					selectedImage = data.getData();
				else
					selectedImage = Uri.fromFile(mainactivity
							.getSDPictureFile(mainactivity.shotFileName));
			} else
			// Вибор фото из галереи
			if (requestCode == SrcFragment.GALLERY_INTENT_CALLED) {
				// Gallery Uris go through contentToFile_Uri, so a content Uri without a DATA path
				// ends as null and leads to the toast below.
				if (data != null) {
					Uri sel_uri = data.getData();
					selectedImage = contentToFile_Uri(sel_uri);
				}
			}

			if (selectedImage == null) {
				mainactivity.showToast(getResources().getString(
						R.string.warning_error_load_gallery));
			} else {
				mainactivity.deleteFileFromPublicSD("~tmp");

				createNewImageSet(selectedImage);
			}
		}
	}

	/**
	 * Преобразовать uri из schema url в schema file
	 * 
	 * @param _uri
	 */
	private Uri contentToFile_Uri(Uri _uri) {
		Uri _result = null;
		// Null input returns null. Non-content schemes such as file are passed through unchanged.
		// No cursor or no row gives null too.
		if ((_uri != null) && "content".equals(_uri.getScheme())) {
			// Reads the DATA column, a file path, from the first row only.
			Cursor cursor = mainactivity.getContentResolver().query(_uri,
					new String[] { android.provider.MediaStore.Images.ImageColumns.DATA },
					null, null, null);
			String filePath = null;
			if (cursor != null) {
				if (cursor.moveToFirst())
					filePath = cursor.getString(0);
				cursor.close();
			}
			if (filePath != null) {
				_result = Uri.fromFile(new File(filePath));
			}
		} else {
			_result = _uri;
		}

		return _result;
	}

	/**
	 * Поворот изображения в зависимости от схемы uri
	 * 
	 * @param uri
	 * @return угол поворота
	 */
	private int rotationForImage(Uri uri) {
		// Content Uris take the MediaStore ORIENTATION column and file Uris the EXIF tag; any
		// other scheme, a missing row or an unreadable file gives 0.
		int rotation = 0;
		if (uri.getScheme().equals("content")) {
			String[] projection = { MediaStore.Images.ImageColumns.ORIENTATION };
			Cursor c = mainactivity.getContentResolver().query(uri, projection,
					null, null, null);
			if (c != null && c.moveToFirst()) {
				rotation = c.getInt(0);
			}
			if (c != null) {
				try {
					if (!c.isClosed()) {
						c.close();
					}
				} catch (Exception ex) {
				}
			}
		} else if (uri.getScheme().equals("file")) {
			try {
				ExifInterface exif = new ExifInterface(uri.getPath());
				rotation = exifOrientationToDegrees(exif.getAttributeInt(
						ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_NORMAL));
			} catch (IOException e) {
				return 0;
			}
		}

		return rotation;
	}

	/**
	 * Only the three pure rotations map to degrees; normal, mirrored, transposed and unknown
	 * values all give 0, so flips are never applied.
	 */
	private int exifOrientationToDegrees(int exifOrientation) {
		if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
			return 90;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
			return 180;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
			return 270;
		}
		return 0;
	}

	/**
	 * Создает экранное изображение, миниатюру и Bitmap маски объекта
	 * 
	 * @param selectedImage
	 */
	private void createNewImageSet(Uri selectedImage) {
		// Worked out before the task starts, because createScreenImage reads
		// original_image_orientation rather than the Uri.
		int rotation = rotationForImage(selectedImage);

		// запомнить uri и угол поворота
		mainactivity.saveStringPrefs("image_path", selectedImage.toString());
		mainactivity.saveIntPrefs("image_orientation", rotation);

		mainactivity.original_image_uri = selectedImage;
		mainactivity.original_image_orientation = rotation;

		CreateNewImageSetTask createNewImageSet = new CreateNewImageSetTask();
		createNewImageSet.execute(selectedImage);

	}

	/**
	 * Builds parallel label and value lists for the save menu from the thumbnail area times
	 * scaleOrigin squared: a screen entry, whole-MP steps, then the original entry or a cap of at
	 * most 3 MP. For 1280x720 at scale 4: min_R 0.92, orig_R 14.75; curr_R 1 is within 10% of
	 * min_R so becomes 2, max_R caps to 3, the gap over 10 makes delta 2, the loop needs curr_R <
	 * 2 and adds nothing, and the lists end as screen and 3 MP.
	 */
	private void setSaveArrays() {

		int miniBMP = mainactivity.miniBmpWidth * mainactivity.miniBmpHeight;
		int scale2 = mainactivity.scaleOrigin;

		double min_R = (double) miniBMP / 1000000;
		double orig_R = (double) (miniBMP * scale2 * scale2) / 1000000;
		double max_R = orig_R;
		double curr_R = Math.ceil(min_R);
		double delta = 1; // шаг (Мб)

		// пропустить значение, близкое к экранному размеру
		if ((curr_R / min_R) < 1.1)
			curr_R = curr_R + delta;
		// ограничить максимум
		if (max_R > 3)
			max_R = 3;

		// размер приращения меню сохранения
		if (((orig_R) - (curr_R)) > 10)
			delta = 2;

		mainactivity.save_string = new ArrayList<String>();
		mainactivity.save_int = new ArrayList<Integer>();

		// сохранить экранное изображение
		mainactivity.save_string.add(mainactivity.getResources().getString(
				R.string.dst_save_screen_menu));
		mainactivity.save_int.add(0);

		// delta is a double, so delta / 2 is exact; the last step stays at least half a step below
		// max_R.
		while (curr_R < (max_R - delta / 2)) {
			mainactivity.save_string.add(((int) curr_R) + " MP");
			mainactivity.save_int.add((int) curr_R);
			curr_R = curr_R + delta;
		}
		// For a 1000x750 thumbnail at scale 1, orig_R and max_R are both 0.75, the loop adds
		// nothing and the original entry is chosen.
		if (Math.abs(orig_R - max_R) < (delta / 10)) {
			// сохранить оригинал
			mainactivity.save_string.add(mainactivity.getResources().getString(
					R.string.dst_save_original_menu));
			mainactivity.save_int.add(99);
		} else {
			// сохранить максимум
			mainactivity.save_string.add(((int) max_R) + " MP");
			mainactivity.save_int.add((int) max_R);
		}
	}

	/**
	 * Установить фото в imageview
	 */
	private boolean setPhotoToImageView(boolean needPressBtn) {
		// Reads the obj_mini file written by CreateNewImageSetTask; any exception, null or
		// zero-sized bitmap returns false and leaves the view unchanged.
		boolean result = false;

		try {
			Bitmap bmp = mainactivity.loadBitmap("obj_mini", false);
			if ((bmp != null) && (bmp.getHeight() != 0)
					&& (bmp.getWidth() != 0)) {
				ivSrcImage.setImageBitmap(bmp);
				ivSrcImage.invalidate();
				srcImageCreated = true;

				// Stored before setSaveArrays, which reads these sizes.
				mainactivity.miniBmpWidth = bmp.getWidth();
				mainactivity.miniBmpHeight = bmp.getHeight();

				setSaveArrays(); // переформировать массивы для сохранения

				// The page-2 fragment, when it exists, refreshes its save adapter from the new
				// lists.
				DstFragment fragDst = (DstFragment) mainactivity.viewpageradapter
						.getRegisteredFragment(2);
				if (fragDst != null)
					fragDst.setSaveAdapter();

				result = true;
			}
		} catch (Exception e) {
		}

		return result;
	}

	private void createMaskImageToMaskFragment() {
		// Asks the page-1 fragment, if it has been created, to build its mask image.
		MaskFragment fragMask = (MaskFragment) mainactivity.viewpageradapter
				.getRegisteredFragment(1);
		if (fragMask != null)
			fragMask.createMaskImage();
	}

	/**
	 * Создание миниатюры imagebitmap в фоновом потоке
	 * 
	 */
	class CreateNewImageSetTask extends AsyncTask<Uri, Void, Void> {

		MyProgressDialog progressDialog;
		/**
		 * True only when both the thumbnail JPEG and the mask were written; onPostExecute branches
		 * on it.
		 */
		boolean done = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Закрыть диалог с пошаговыми инструкциями и восстановить
			// управление, если он показан
			if (mainactivity.showHint) {
				TrainingDialogStep2 dlg = (TrainingDialogStep2) mainactivity
						.getSupportFragmentManager().findFragmentByTag(
								"TrainingDialogStep2");
				if (dlg != null) {
					try {
						dlg.dismiss();
					} catch (Exception e) {
					}
					// Needed because dismissing does not undo the pager, bar and button locks that
					// step 2 applied.
					setControlsForTrainingDialogStep2(true);
				}
			}

			progressDialog = MyProgressDialog.show(mainactivity);
		}

		@Override
		protected Void doInBackground(Uri... uris) {
			// A null result from an unreadable stream, a failed decode or a failed rotation leaves
			// done false.
			Bitmap miniBmp = createScreenImage(uris[0]);
			if (miniBmp != null) {
				try {
					// создать и сохранить миниатюру
					String fileName = mainactivity.getSDPrivateFile("obj_mini")
							.getAbsolutePath();
					FileOutputStream fos = new FileOutputStream(fileName);
					// JPEG at quality 90 on the private obj_mini path, read back later by
					// setPhotoToImageView.
					miniBmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
					fos.close();

					// An 8-bit single-channel mask of the thumbnail's size, every pixel set to 2,
					// saved under the name mask.
					Mat miniMSK = new Mat(miniBmp.getHeight(),
							miniBmp.getWidth(), CvType.CV_8UC1);
					miniMSK.setTo(new Scalar(2));
					mainactivity.savePngMask(miniMSK, "mask", false);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
				done = true;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void all) {
			super.onPostExecute(all);

			// Three outcomes: background failure, failure to read the saved thumbnail back, or
			// success; both failures show a toast, close the progress dialog and reopen step 2 if
			// hints are on.
			if (!done) {
				mainactivity.showToast(getResources().getString(
						R.string.warning_error_load_gallery));
				try {
					progressDialog.dismiss();
					progressDialog = null;
				} catch (Exception e) {
				}

				// повторить пошаговые инструкции
				if (mainactivity.showHint)
					showDialogStep_2();
			} else if (!setPhotoToImageView(true)) {
				mainactivity.showToast(mainactivity.getResources().getString(
						R.string.warning_error_load_gallery));
				try {
					progressDialog.dismiss();
					progressDialog = null;
				} catch (Exception e) {
				}

				// повторить пошаговые инструкции
				if (mainactivity.showHint)
					showDialogStep_2();
			} else {
				// The mask page is built before the progress dialog closes.
				createMaskImageToMaskFragment();
				try {
					progressDialog.dismiss();
					progressDialog = null;
				} catch (Exception e) {
				}

				// Показать диалог с инструкцией (шаг3)
				if (mainactivity.showHint) {
					showDialogStep_3();
				} else {
					// переходим на следующую вкладку с небольшой задержкой
					if (CommonFeatures.AUTO_PAGER_SPEED > 0) {
						Handler handler = new Handler();
						Runnable mPagerRunnable = new Runnable() {
							@Override
							public void run() {
								mainactivity.myTabSelected(1);
							}
						};
						handler.postDelayed(mPagerRunnable,
								CommonFeatures.AUTO_PAGER_SPEED);
					}
				}

			}
		}

		/**
		 * Создание максимально возможной с учетом ограничений экрана и
		 * cpurestriction полноэкранной миниатюры изображения
		 * 
		 * @param selectedImage
		 * @return экранное изображение
		 */
		private Bitmap createScreenImage(Uri selectedImage) {
			Bitmap miniBMP;

			try {
				// Decodes twice, first only the bounds and then the subsampled pixels, opening a
				// fresh stream each time.
				BitmapFactory.Options outDimens = new BitmapFactory.Options();
				// определить размер в точках
				outDimens.inJustDecodeBounds = true;
				InputStream boundsStream = mainactivity.getContentResolver()
						.openInputStream(selectedImage);
				BitmapFactory.decodeStream(boundsStream, null, outDimens);
				boundsStream.close();
				int origHeight = outDimens.outHeight;

				// подобрать степень Subsampling для ускорения загрузки и
				// уменьшения занимаемой памяти
				int inSampleSize_0 = (int) Math.ceil((float) Math.max(outDimens.outHeight, outDimens.outWidth)
						/ (float) Math.max(mainactivity.displayHeight, mainactivity.displayWidth));
				float min = Math.min(outDimens.outHeight, outDimens.outWidth);
				float scale = Math.min(mainactivity.displayHeight, mainactivity.displayWidth);
				int inSampleSize_1 = (int) Math.ceil(min / scale);
				if (inSampleSize_0 > 1 && inSampleSize_1 > 1) {
					if (inSampleSize_0 > inSampleSize_1)
						outDimens.inSampleSize = inSampleSize_0;
					else
						outDimens.inSampleSize = inSampleSize_1;
				}

				// отсечка принудительного сжатия
				if (mainactivity.speedOptimization)
					outDimens.inSampleSize *= 2;

				// запомнить сжатие
				mainactivity.scaleOrigin = outDimens.inSampleSize;

				// загрузить скомпрессированную картинку
				outDimens.inJustDecodeBounds = false;
				// RGB_565 uses 2 bytes per pixel and no alpha, half the memory of ARGB_8888.
				outDimens.inPreferredConfig = Bitmap.Config.RGB_565;

				InputStream imageStream = mainactivity.getContentResolver().openInputStream(selectedImage);
				miniBMP = BitmapFactory.decodeStream(imageStream, null, outDimens);
				imageStream.close();

				// окончательное сжатие
				if ((miniBMP != null) && (miniBMP.getHeight() > 0)) {
					// Recomputed from the heights because the decoder may not apply the requested
					// factor exactly; integer division, e.g. 3000 / 1500 = 2. Taken before
					// rotation, so both heights are along the same axis.
					mainactivity.scaleOrigin = origHeight / miniBMP.getHeight();
					mainactivity.saveIntPrefs("image_scale", mainactivity.scaleOrigin);

					// создать правильно ориентированный Bitmap
					int rotation = mainactivity.original_image_orientation;
					if (rotation != 0) {
						miniBMP = rotateBitmap(miniBMP, rotation);
					}
				}
			} catch (IOException e) {
				miniBMP = null;
			}

			return miniBMP;
		}

		/**
		 * Поворот Bitmap-изображения
		 * 
		 * @param bm
		 * @param rotate
		 * @return ротированный Bitmap
		 */
		private Bitmap rotateBitmap(Bitmap bm, final int rotate) {
			// Returns null if memory runs out, which makes the whole load fail and drops the
			// unrotated copy.
			Matrix matrix = new Matrix();
			matrix.reset();
			matrix.postRotate(rotate);
			Bitmap rotated = null;
			try {
				rotated = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
						bm.getHeight(), matrix, true);
			} catch (OutOfMemoryError oome) {
			}
			return rotated;
		}
	}

}
