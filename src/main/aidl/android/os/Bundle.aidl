// Declaration of the framework parcelable android.os.Bundle for the aidl tool (no code is generated from it).
package android.os;

parcelable Bundle;
