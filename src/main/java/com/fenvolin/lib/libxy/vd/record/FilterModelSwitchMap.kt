package com.fenvolin.lib.libxy.vd.record
