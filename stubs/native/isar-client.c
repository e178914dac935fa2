/* Stand-in for the native streaming client isar-client, which can't be had here. Built by gcc into
 * libisar-client.so so that System.loadLibrary("isar-client") succeeds; it streams nothing. Its
 * part (reading the settings, ending the stream) is played by the start example in src/test. */
#include <stddef.h>

void ANativeActivity_onCreate(void *activity, void *savedState, size_t savedStateSize)
{
}
