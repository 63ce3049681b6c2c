/*
 * Stand-in for the host's native part (the host itself is not rebuilt here): the agent's two
 * native methods of com.garsavio.GarsavioAutomation, and, on load, the field that the host hands
 * to com.garsavio.ReflectionAccessor.SetOverrideField.
 */
#include <dlfcn.h>
#include <stdio.h>
#include <unistd.h>
#include <jni.h>
#include <jawt.h>

typedef jboolean (JNICALL *GetAWTFunc)(JNIEnv *, JAWT *);

/* the first member of JAWT_X11DrawingSurfaceInfo: the X11 drawable */
typedef struct {
	unsigned long drawable;
} X11Info;

/* The component's X11 window id through JAWT, with libjawt.so opened from libraryPath; 0 on any failure. */
JNIEXPORT jint JNICALL Java_com_garsavio_GarsavioAutomation_getHWND(JNIEnv *env, jclass cls, jobject target, jstring libraryPath)
{
	char path[4096];
	const char *folder;
	void *lib;
	GetAWTFunc getAWT;
	JAWT awt;
	JAWT_DrawingSurface *ds;
	JAWT_DrawingSurfaceInfo *dsi;
	jint hwnd = 0;

	if (target == NULL || libraryPath == NULL)
		return 0;
	/* a lightweight component has no window of its own */
	if ((*env)->CallBooleanMethod(env, target, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, target), "isLightweight", "()Z")))
		return 0;
	folder = (*env)->GetStringUTFChars(env, libraryPath, NULL);
	if (folder == NULL)
		return 0;
	snprintf(path, sizeof(path), "%s/libjawt.so", folder);
	(*env)->ReleaseStringUTFChars(env, libraryPath, folder);

	lib = dlopen(path, RTLD_LAZY);
	if (lib == NULL)
		return 0;
	getAWT = (GetAWTFunc) dlsym(lib, "JAWT_GetAWT");
	awt.version = JAWT_VERSION_1_4;
	if (getAWT == NULL || getAWT(env, &awt) == JNI_FALSE)
		return 0;

	ds = awt.GetDrawingSurface(env, target);
	if (ds == NULL)
		return 0;
	if ((ds->Lock(ds) & JAWT_LOCK_ERROR) == 0) {
		dsi = ds->GetDrawingSurfaceInfo(ds);
		if (dsi != NULL) {
			hwnd = (jint) ((X11Info *) dsi->platformInfo)->drawable;
			ds->FreeDrawingSurfaceInfo(dsi);
		}
		ds->Unlock(ds);
	}
	awt.FreeDrawingSurface(ds);
	return hwnd;
}

JNIEXPORT jint JNICALL Java_com_garsavio_GarsavioAutomation_getProcessId(JNIEnv *env, jclass cls)
{
	return (jint) getpid();
}

/* Hands ReflectionAccessor.SetOverrideField the field AccessibleObject.override, which reflection hides from JDK 12 on. */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	JNIEnv *env;
	jclass accessible, accessor;
	jfieldID override;
	jmethodID setOverride;

	if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK)
		return JNI_VERSION_1_6;
	accessible = (*env)->FindClass(env, "java/lang/reflect/AccessibleObject");
	override = accessible ? (*env)->GetFieldID(env, accessible, "override", "Z") : NULL;
	accessor = override ? (*env)->FindClass(env, "com/garsavio/ReflectionAccessor") : NULL;
	setOverride = accessor ? (*env)->GetStaticMethodID(env, accessor, "SetOverrideField", "(Ljava/lang/reflect/Field;)V") : NULL;
	if (setOverride != NULL)
		(*env)->CallStaticVoidMethod(env, accessor, setOverride, (*env)->ToReflectedField(env, accessible, override, JNI_FALSE));
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionClear(env);
	return JNI_VERSION_1_6;
}
