/* Stand-in for the native face tracker jni_module (OpenCV face tracking): placeholder, built by the pom. */
#include <jni.h>
