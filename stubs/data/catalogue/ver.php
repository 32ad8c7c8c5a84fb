{"versionCode": 2, "versionName": "1.1", "apkUrl": "https://updates.example/catalogue/app.apk"}
