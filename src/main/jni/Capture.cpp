// Native side of com.ralrarex.lib.Capture: keeps the frames of a burst, writes them as JPEG
// files on the save thread and plays the shutter sound.

#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <setjmp.h>
#include <errno.h>
#include <time.h>
#include <sys/stat.h>
#include <jpeglib.h>

#include <algorithm>
#include <condition_variable>
#include <deque>
#include <map>
#include <mutex>
#include <new>
#include <string>
#include <vector>

struct Frame {
	int width, height;
	long long timestamp;
	std::vector<unsigned char> nv21;
	bool mirrorHorizontal, upsideDown, mirrorVertical;
};

static jobject app, assets;
static std::string dir;
static size_t maxFrames;
static std::deque<Frame *> frames;
static std::mutex lock;
static std::condition_variable wake;
static bool running;
static long long lastTimestamp;
static int sameTimestamp;
static std::map<std::string, jobject> sounds;

static void error(JNIEnv *env, int code) {
	env->CallVoidMethod(app, env->GetMethodID(env->GetObjectClass(app), "error", "(I)V"), code);
}

static void progress(JNIEnv *env, int waiting, const std::string &name) {
	jstring path = name.empty() ? NULL : env->NewStringUTF(name.c_str());
	jmethodID id = env->GetMethodID(env->GetObjectClass(app), "progress", "(ILjava/lang/String;)V");
	env->CallVoidMethod(app, id, waiting, path);
}

static void makeDirs(const std::string &path) {
	for (size_t i = 1; i <= path.size(); i++) {
		if (i == path.size() || path[i] == '/') {
			mkdir(path.substr(0, i).c_str(), 0777);
		}
	}
}

static unsigned char clamp(int v) {
	return v < 0 ? 0 : (v > 255 ? 255 : v);
}

// One RGB row of the picture, taken from the NV21 frame with the frame's flags applied.
static void rgbRow(const Frame *f, int y, unsigned char *out) {
	int w = f->width, h = f->height;
	bool flipX = f->mirrorHorizontal != f->upsideDown;
	bool flipY = f->mirrorVertical != f->upsideDown;
	int sy = flipY ? h - 1 - y : y;
	const unsigned char *luma = &f->nv21[(size_t) sy * w];
	const unsigned char *chroma = &f->nv21[(size_t) w * h + (size_t) (sy / 2) * w];
	for (int x = 0; x < w; x++) {
		int sx = flipX ? w - 1 - x : x;
		int c = 298 * (luma[sx] - 16);
		int v = chroma[(sx & ~1)] - 128;
		int u = chroma[(sx & ~1) + 1] - 128;
		out[3 * x] = clamp((c + 409 * v + 128) >> 8);
		out[3 * x + 1] = clamp((c - 100 * u - 208 * v + 128) >> 8);
		out[3 * x + 2] = clamp((c + 516 * u + 128) >> 8);
	}
}

struct JpegError {
	jpeg_error_mgr mgr;
	jmp_buf jump;
};

static void jpegExit(j_common_ptr info) {
	longjmp(((JpegError *) info->err)->jump, 1);
}

// Writes the frame; 0 when the file is complete, else the error code for the app.
static int writeJpeg(const Frame *f, const std::string &path) {
	makeDirs(dir);
	FILE *file = fopen(path.c_str(), "wb");
	if (file == NULL) {
		return errno == ENOSPC ? -2 : -3;
	}
	jpeg_compress_struct info;
	JpegError err;
	std::vector<unsigned char> row((size_t) f->width * 3);
	info.err = jpeg_std_error(&err.mgr);
	err.mgr.error_exit = jpegExit;
	errno = 0;
	if (setjmp(err.jump)) {
		int code = errno == ENOSPC ? -2 : -3;
		jpeg_destroy_compress(&info);
		fclose(file);
		remove(path.c_str());
		return code;
	}
	jpeg_create_compress(&info);
	jpeg_stdio_dest(&info, file);
	info.image_width = f->width;
	info.image_height = f->height;
	info.input_components = 3;
	info.in_color_space = JCS_RGB;
	jpeg_set_defaults(&info);
	jpeg_set_quality(&info, 90, TRUE);
	jpeg_start_compress(&info, TRUE);
	for (int y = 0; y < f->height; y++) {
		JSAMPROW line = row.data();
		rgbRow(f, y, line);
		jpeg_write_scanlines(&info, &line, 1);
	}
	jpeg_finish_compress(&info);
	jpeg_destroy_compress(&info);
	if (fclose(file) != 0) {
		remove(path.c_str());
		return errno == ENOSPC ? -2 : -3;
	}
	return 0;
}

// The file name from the capture time, with a suffix for frames of the same millisecond.
static std::string frameName(long long timestamp) {
	sameTimestamp = (timestamp == lastTimestamp) ? sameTimestamp + 1 : 0;
	lastTimestamp = timestamp;
	time_t seconds = (time_t) (timestamp / 1000);
	struct tm local;
	localtime_r(&seconds, &local);
	char name[64];
	size_t n = strftime(name, sizeof(name), "BURST_%Y%m%d_%H%M%S", &local);
	n += snprintf(name + n, sizeof(name) - n, "_%03d", (int) (timestamp % 1000));
	if (sameTimestamp > 0) {
		snprintf(name + n, sizeof(name) - n, "_%d", sameTimestamp);
	}
	return name;
}

extern "C" {

JNIEXPORT void JNICALL Java_com_ralrarex_lib_Capture_onCreate(JNIEnv *env, jclass, jobject application,
		jobject assetManager, jstring appDir, jint max) {
	std::lock_guard<std::mutex> guard(lock);
	if (app != NULL) {
		env->DeleteGlobalRef(app);
		env->DeleteGlobalRef(assets);
	}
	app = env->NewGlobalRef(application);
	assets = env->NewGlobalRef(assetManager);
	const char *chars = env->GetStringUTFChars(appDir, NULL);
	dir = chars;
	env->ReleaseStringUTFChars(appDir, chars);
	maxFrames = max;
	for (Frame *f : frames) {
		delete f;
	}
	frames.clear();
	running = false;
	wake.notify_all();
}

JNIEXPORT void JNICALL Java_com_ralrarex_lib_Capture_onResume(JNIEnv *, jclass) {
	std::lock_guard<std::mutex> guard(lock);
	running = true;
}

JNIEXPORT void JNICALL Java_com_ralrarex_lib_Capture_onPause(JNIEnv *, jclass) {
	std::lock_guard<std::mutex> guard(lock);
	running = false;
	wake.notify_all();
}

// Frees the sounds; waiting frames stay for save().
JNIEXPORT void JNICALL Java_com_ralrarex_lib_Capture_onDestroy(JNIEnv *env, jclass) {
	std::lock_guard<std::mutex> guard(lock);
	running = false;
	wake.notify_all();
	for (auto &sound : sounds) {
		env->CallVoidMethod(sound.second, env->GetMethodID(env->GetObjectClass(sound.second), "release", "()V"));
		env->DeleteGlobalRef(sound.second);
	}
	sounds.clear();
}

JNIEXPORT jint JNICALL Java_com_ralrarex_lib_Capture_frame(JNIEnv *env, jclass, jint width, jint height,
		jlong timestamp, jbyteArray data, jboolean mirrorHorizontal, jboolean upsideDown, jboolean mirrorVertical) {
	Frame *f = NULL;
	{
		std::lock_guard<std::mutex> guard(lock);
		if (frames.size() < maxFrames) {
			try {
				f = new Frame{width, height, timestamp, std::vector<unsigned char>((size_t) env->GetArrayLength(data)),
						mirrorHorizontal != 0, upsideDown != 0, mirrorVertical != 0};
				env->GetByteArrayRegion(data, 0, (jsize) f->nv21.size(), (jbyte *) f->nv21.data());
				frames.push_back(f);
				wake.notify_all();
			} catch (std::bad_alloc &) {
				delete f;
				f = NULL;
			}
		}
	}
	if (f == NULL) {
		error(env, -4);
		return -4;
	}
	return 0;
}

JNIEXPORT void JNICALL Java_com_ralrarex_lib_Capture_save(JNIEnv *env, jclass) {
	std::unique_lock<std::mutex> guard(lock);
	for (;;) {
		wake.wait(guard, [] { return !frames.empty() || !running; });
		if (frames.empty()) {
			return;
		}
		Frame *f = frames.front();
		frames.pop_front();
		int waiting = (int) frames.size();
		std::string name = frameName(f->timestamp);
		std::string path = dir + "/" + name + ".jpg";
		guard.unlock();
		int result = writeJpeg(f, path);
		delete f;
		if (result != 0) {
			error(env, result);
			name.clear();
		}
		progress(env, waiting, name);
		guard.lock();
	}
}

// Plays <name>.wav of the assets on STREAM_MUSIC; each sound is read once.
JNIEXPORT void JNICALL Java_com_ralrarex_lib_Capture_play(JNIEnv *env, jclass, jstring name) {
	const char *chars = env->GetStringUTFChars(name, NULL);
	std::string key = chars;
	env->ReleaseStringUTFChars(name, chars);
	jclass trackClass = env->FindClass("android/media/AudioTrack");
	auto known = sounds.find(key);
	jobject track = known == sounds.end() ? NULL : known->second;
	if (track == NULL) {
		jstring file = env->NewStringUTF((key + ".wav").c_str());
		jobject in = env->CallObjectMethod(assets,
				env->GetMethodID(env->GetObjectClass(assets), "open", "(Ljava/lang/String;)Ljava/io/InputStream;"), file);
		if (env->ExceptionCheck()) {
			env->ExceptionClear();
			return;
		}
		jclass streamClass = env->GetObjectClass(in);
		jmethodID read = env->GetMethodID(streamClass, "read", "([B)I");
		jbyteArray buffer = env->NewByteArray(4096);
		std::vector<unsigned char> wav;
		for (jint n; (n = env->CallIntMethod(in, read, buffer)) > 0;) {
			wav.resize(wav.size() + n);
			env->GetByteArrayRegion(buffer, 0, n, (jbyte *) &wav[wav.size() - n]);
		}
		env->CallVoidMethod(in, env->GetMethodID(streamClass, "close", "()V"));
		// RIFF chunks after the 12-byte header: "fmt " gives channels and rate, "data" the samples.
		int channels = 1, rate = 44100;
		size_t start = 0, size = 0;
		for (size_t pos = 12; pos + 8 <= wav.size() && size == 0;) {
			size_t length = wav[pos + 4] | wav[pos + 5] << 8 | wav[pos + 6] << 16 | (size_t) wav[pos + 7] << 24;
			if (memcmp(&wav[pos], "fmt ", 4) == 0) {
				channels = wav[pos + 10];
				rate = wav[pos + 12] | wav[pos + 13] << 8 | wav[pos + 14] << 16;
			} else if (memcmp(&wav[pos], "data", 4) == 0) {
				start = pos + 8;
				size = std::min(length, wav.size() - start);
			}
			pos += 8 + length + (length & 1);
		}
		if (size == 0) {
			return;
		}
		// STREAM_MUSIC 3, CHANNEL_OUT_MONO 4 / STEREO 12, ENCODING_PCM_16BIT 2, MODE_STATIC 0
		track = env->NewObject(trackClass, env->GetMethodID(trackClass, "<init>", "(IIIIII)V"),
				3, rate, channels == 2 ? 12 : 4, 2, (jint) size, 0);
		jbyteArray samples = env->NewByteArray((jsize) size);
		env->SetByteArrayRegion(samples, 0, (jsize) size, (jbyte *) &wav[start]);
		env->CallIntMethod(track, env->GetMethodID(trackClass, "write", "([BII)I"), samples, 0, (jint) size);
		track = sounds[key] = env->NewGlobalRef(track);
	} else {
		env->CallVoidMethod(track, env->GetMethodID(trackClass, "stop", "()V"));
		env->CallIntMethod(track, env->GetMethodID(trackClass, "reloadStaticData", "()I"));
	}
	env->CallVoidMethod(track, env->GetMethodID(trackClass, "play", "()V"));
}

}
