#!/system/bin/sh
# Modem trace on: USB functions diag + adb.
setprop sys.usb.config diag,adb
