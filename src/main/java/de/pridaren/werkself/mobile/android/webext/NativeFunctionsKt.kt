package de.pridaren.werkself.mobile.android.webext
