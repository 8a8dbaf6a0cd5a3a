package com.rallevex.screenmirroring.home
