#!/system/bin/sh
# Modem trace off: USB functions rndis + diag.
setprop sys.usb.config rndis,diag
