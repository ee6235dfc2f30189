// 从服务器读取列表并显示，点击一项时调用onTap(项)
function showList(url, label, onTap, onFail) {
	var xhr = new XMLHttpRequest();
	xhr.open("GET", url);
	xhr.onload = function () {
		if (xhr.status != 200) {
			onFail("获取列表失败：" + xhr.status);
			return;
		}
		var ul = document.getElementById("list");
		ul.innerHTML = "";
		JSON.parse(xhr.responseText).forEach(function (item) {
			var li = document.createElement("li");
			var text = label(item);
			li.textContent = text[0];
			var small = document.createElement("small");
			small.textContent = text[1];
			li.appendChild(small);
			li.onclick = function () { onTap(item); };
			ul.appendChild(li);
		});
	};
	xhr.onerror = function () { onFail("连接服务器失败"); };
	xhr.send();
}
