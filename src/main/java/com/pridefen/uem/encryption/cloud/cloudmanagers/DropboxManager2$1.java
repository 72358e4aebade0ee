package com.pridefen.uem.encryption.cloud.cloudmanagers;
